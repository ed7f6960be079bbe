// Stand-in for the JPA model plug-in's data store registry.
package com.intellij.jpa.jpb.model.backend.ds

import com.intellij.jpa.jpb.model.model.CustomDataStore
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class DataSourceLoader {
  val customDataStores = CopyOnWriteArrayList<CustomDataStore>()

  companion object { fun getInstance(project: Project) = project.service { DataSourceLoader() } }
}
