// Stand-in for the host IDE's project manager: the projects open in the application.
package com.intellij.openapi.project

import com.intellij.openapi.application.ApplicationManager

class ProjectManager {
  val openProjects: Array<Project>
    get() = ApplicationManager.getApplication().openProjects.toTypedArray()

  companion object {
    // A new manager on each call, unlike the host's single application service.
    fun getInstance() = ProjectManager()
  }
}
