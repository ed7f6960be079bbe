// Stand-in for the Flyway plug-in's info provider extension and support check.
package com.intellij.flyway.core.util

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFileSystemItem

interface FlywayInfoProviderEP {
  fun isFlywaySupported(project: Project): Boolean
  fun getAssociatedDataSourceId(psiFile: PsiFileSystemItem): String?
  fun getFlywayConfigsForDirectory(directory: PsiDirectory): List<FlywayProjectConfigs>
  fun getFlywayConfigsForModule(module: Module): List<FlywayProjectConfigs>
  fun getFlywayConfigsForDataSource(project: Project, dataSourceId: String): FlywayProjectConfigs?
}

object FlywayHelper {
  /**
   * Decides only by whether a module library name contains "flyway".
   */
  fun isFlywaySupported(project: Project) = project.modules.any { module -> module.libraries.any { "flyway" in it } }
}
