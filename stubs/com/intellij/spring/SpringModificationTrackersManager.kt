// Stand-in for the Spring plug-in's modification trackers.
package com.intellij.spring

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

class SpringModificationTrackersManager {
  /**
   * Nothing here ever increments this count.
   */
  val outerModelsModificationTracker = ModificationTracker()

  companion object { fun getInstance(project: Project) = project.service { SpringModificationTrackersManager() } }
}
