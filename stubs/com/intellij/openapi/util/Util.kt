// Stand-in for the IDE platform's keys and modification trackers.
package com.intellij.openapi.util

class Key<T>(val name: String)

class ModificationTracker {
  @Volatile var modificationCount = 0L
}
