// Stand-in for the IDE platform's virtual file system, over local paths.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

/**
 * path is a Path here; the platform's VirtualFile.getPath returns a String.
 */
data class VirtualFile(val path: Path) {
  val isDirectory get() = Files.isDirectory(path)
  val parent get() = path.parent?.let(::VirtualFile)

  fun findFileByRelativePath(relativePath: String) =
    path.resolve(relativePath).normalize().takeIf { !relativePath.startsWith("/") && Files.exists(it) }?.let(::VirtualFile)
}

class VirtualFileManager {
  fun findFileByUrl(url: String) =
    Path.of(url.removePrefix("file://")).takeIf { it.isAbsolute && Files.exists(it) }?.let { VirtualFile(it.normalize()) }

  companion object { fun getInstance() = VirtualFileManager() }
}

object VfsUtilCore {
  fun pathToUrl(path: String) = "file://$path"
}
