/*
 * Subscribes a listener to the user manager's users for the project's lifetime; the listener gets
 * the project and the user manager.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.util.lifetime

// Watches the number of users connected to the project
class BackendPerformanceHost(project: Project) {
  init {
    val userManager = UserManager.getInstance(project)
    // The subscription ends with the project.
    userManager.users.advise(project.lifetime, UserCountListener(project, userManager))
  }

  companion object {
    val logger = Logger.getInstance(BackendPerformanceHost::class.java)
  }
}
