// Stand-in for the Spring plug-in's search of application[-profile].properties values.
package com.intellij.spring.boot.model

import com.intellij.openapi.module.Module
import java.util.Properties
import kotlin.io.path.*

class ConfigurationValueResult(val profileText: String?, private val value: String) {
  fun resolveValue(profile: String?) = value
}

class SpringBootConfigValueSearcher(private val module: Module, private val key: String) {
  fun process(processor: (ConfigurationValueResult) -> Boolean): Boolean {
    for (root in module.sourceRoots) {
      // Reads only application[-profile].properties files directly under a root; the Spring
      // plug-in also searches YAML config.
      for (file in root.path.listDirectoryEntries().sortedBy { it.nameWithoutExtension }) {
        val profile = FILE_NAME.matchEntire(file.name) ?: continue
        val value = Properties().apply { file.reader().use(::load) }.getProperty(key) ?: continue
        if (!processor(ConfigurationValueResult(profile.groups[1]?.value, value))) return false
      }
    }
    return true
  }

  companion object {
    private val FILE_NAME = Regex("application(?:-(.+))?\\.properties")

    fun productionForAllProfiles(module: Module, key: String, includeTests: Boolean) = SpringBootConfigValueSearcher(module, key)
  }
}
