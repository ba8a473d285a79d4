// Stand-in for the host IDE's dumb mode: projects being indexed, as the host marks them.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

interface DumbAware

object DumbService {
  val dumbProjects: MutableSet<Project> = ConcurrentHashMap.newKeySet()

  fun isDumb(project: Project) = project in dumbProjects
}
