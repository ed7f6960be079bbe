// Stand-in for the IDE platform's cached values.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import java.util.concurrent.ConcurrentHashMap

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T, vararg val trackers: ModificationTracker) {
    val counts = trackers.map { it.modificationCount }
  }
}

class CachedValuesManager {
  /**
   * Entries live in this map, which holds the holders strongly; the platform stores them in each
   * holder's user data.
   */
  private val cache = ConcurrentHashMap<Pair<Any, Class<*>>, CachedValueProvider.Result<*>>()

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getCachedValue(holder: Any, provider: CachedValueProvider<T>): T {
    val key = holder to provider.javaClass
    val cached = cache[key]?.takeIf { it.counts == it.trackers.map { t -> t.modificationCount } }
    return (cached ?: provider.compute().also { cache[key] = it }).value as T
  }

  companion object { fun getManager(project: Project) = project.service { CachedValuesManager() } }
}
