// Stand-in for the host IDE's application holder: the application that the host booted.
package com.intellij.openapi.application

object ApplicationManager {
  private var application: Application? = null

  @JvmStatic
  fun getApplication(): Application = application ?: error("The application is not booted")

  @JvmStatic
  fun setApplication(application: Application) {
    this.application = application
  }
}
