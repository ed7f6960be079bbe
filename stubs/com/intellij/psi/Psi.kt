// Stand-in for the IDE platform's PSI of files, directories and packages.
package com.intellij.psi

import com.intellij.jpa.jpb.model.util.module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiFileSystemItem {
  val project: Project
  val virtualFile: VirtualFile
}

data class PsiDirectory(override val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  /**
   * A list of source roots, empty without a module; the platform's resolveScope is a
   * GlobalSearchScope.
   */
  val resolveScope get() = module()?.sourceRoots.orEmpty()
}

data class PsiFile(override val project: Project, override val virtualFile: VirtualFile) : PsiFileSystemItem {
  val originalFile get() = this
  val containingDirectory get() = virtualFile.parent?.let { PsiDirectory(project, it) }
}

class PsiManager(private val project: Project) {
  fun findDirectory(file: VirtualFile) = if (file.isDirectory) PsiDirectory(project, file) else null

  companion object { fun getInstance(project: Project) = PsiManager(project) }
}

class PsiPackage(private val project: Project, private val path: String) {
  fun getDirectories(scope: List<VirtualFile>) =
    scope.mapNotNull { it.findFileByRelativePath(path) }.filter { it.isDirectory }.map { PsiDirectory(project, it) }
}

class JavaPsiFacade(private val project: Project) {
  fun findPackage(name: String) = PsiPackage(project, name.replace('.', '/'))
    .takeIf { pkg -> project.modules.any { pkg.getDirectories(it.sourceRoots).isNotEmpty() } }

  companion object { fun getInstance(project: Project) = JavaPsiFacade(project) }
}
