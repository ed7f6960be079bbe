// Stand-in for the JPA model plug-in's view of a running application's data sources.
package com.intellij.jpa.jpb.model.service

import com.intellij.openapi.module.Module

class SpringBootDataSourceDebugInfoProvider(private val activeDataSources: List<String>) {
  fun getActiveDataSources(module: Module) = activeDataSources
}
