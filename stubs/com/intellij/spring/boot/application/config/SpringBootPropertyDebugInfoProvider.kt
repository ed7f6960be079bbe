// Stand-in for the Spring plug-in's view of a running application's properties.
package com.intellij.spring.boot.application.config

import com.intellij.openapi.module.Module

class SpringBootPropertyDebugInfoProvider(private val values: (String) -> String?) {
  fun getPropertyValue(module: Module, key: String): String? = values(key)
}
