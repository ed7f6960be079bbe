// Stand-in for the Spring plug-in's lookup of data stores by URL.
package com.intellij.spring.data.utils

import com.intellij.jpa.jpb.model.backend.ds.DataSourceLoader
import com.intellij.openapi.project.Project

object SpringDataOrmUtil {
  fun getDataSourceByUrl(project: Project, url: String?) =
    url?.let { DataSourceLoader.getInstance(project).customDataStores.firstOrNull { it.dbProperties?.url == url }?.id }
}
