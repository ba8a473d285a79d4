// Stand-in for the host IDE's startup manager: the stand-in project is initialised once it is open, so work runs at once.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

class StartupManager private constructor() {
  fun runWhenProjectIsInitialized(action: Runnable) = action.run()

  companion object {
    fun getInstance(project: Project) = StartupManager()
  }
}
