// Stand-in for the Flyway plug-in's migration history: records each refresh.
package com.intellij.flyway.core.history

import com.intellij.flyway.core.FlywayProjectConfigs
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class FlywayHistoryStateService {
  val refreshes = CopyOnWriteArrayList<Pair<String, FlywayProjectConfigs>>()

  /**
   * Only appends the call; no migration history is read.
   */
  fun refresh(dataSourceId: String, config: FlywayProjectConfigs) = refreshes.add(dataSourceId to config)

  companion object { fun getInstance(project: Project) = project.service { FlywayHistoryStateService() } }
}
