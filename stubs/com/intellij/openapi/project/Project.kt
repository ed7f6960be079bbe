// Stand-in for the IDE platform's project.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface Disposable {
  val isDisposed: Boolean
}

/**
 * basePath is a Path here; the platform's getBasePath gives a nullable String.
 */
class Project(val basePath: Path) : Disposable {
  @Volatile override var isDisposed = false
  val modules = CopyOnWriteArrayList<Module>()
  val services = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  inline fun <reified T : Any> service(crossinline create: () -> T) = services.computeIfAbsent(T::class.java) { create() } as T
}

object ProjectUtil {
  fun getModules(project: Project): List<Module> = project.modules
  fun guessProjectDir(project: Project): VirtualFile? = VirtualFile(project.basePath)
}
