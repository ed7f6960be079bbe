/*
 * Answers Flyway questions about a project by passing them to SpringFlywayLocationsDetector, which
 * reads Spring Boot configuration. Data source ids are linked to Flyway settings by converting
 * each configuration's URL with SpringDataOrmUtil.getDataSourceByUrl and comparing the results.
 * isFlywaySupported returns false without checking the project.
 */
package com.intellij.spring.boot.flyway

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.flyway.core.util.FlywayInfoProviderEP
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.spring.data.utils.SpringDataOrmUtil

class SpringFlywayInfoProvider : FlywayInfoProviderEP {
  override fun isFlywaySupported(project: Project): Boolean = false

  override fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): String? {
    // A directory is used as it is, while a file is replaced by the directory of its original
    // file; any other kind of item, or a file without a directory, yields null.
    val directory = (psiFile as? PsiDirectory)
                    ?: (psiFile as? PsiFile)?.originalFile?.containingDirectory
                    ?: return null

    // Only configurations whose locations include this directory are checked, and the first one
    // whose URL maps to a known data source wins.
    SpringFlywayLocationsDetector.getFlywayConfigsForDirectory(directory)
      .forEach { projectConfigs ->
      val id = SpringDataOrmUtil.getDataSourceByUrl(psiFile.project, projectConfigs.url)
      if (id != null) return id
    }

    return null
  }

  override fun getFlywayConfigsForDirectory(directory: PsiDirectory): List<FlywayProjectConfigs> {
    return SpringFlywayLocationsDetector.getFlywayConfigsForDirectory(directory)
  }

  override fun getFlywayConfigsForModule(module: Module): List<FlywayProjectConfigs> {
    return SpringFlywayLocationsDetector.getFlywayConfigsForModule(module)
  }

  override fun getFlywayConfigsForDataSource(project: Project,
                                             dataSourceId: String): FlywayProjectConfigs? {
    // Modules are scanned in project order, so if two configurations map to the same id, the one
    // found first is returned.
    for (module in ProjectUtil.getModules(project)) {
      for (projectConfigs in SpringFlywayLocationsDetector.getAllFlywayProjectConfigs(module)) {
        if (dataSourceId == SpringDataOrmUtil.getDataSourceByUrl(project, projectConfigs.url)) {
          return projectConfigs
        }
      }
    }

    return null
  }
}
