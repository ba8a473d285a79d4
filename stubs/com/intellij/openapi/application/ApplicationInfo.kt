// Stand-in for the host IDE's application info: the build that the host was started with.
package com.intellij.openapi.application

import com.intellij.openapi.util.BuildNumber

class ApplicationInfo(val build: BuildNumber) {
  companion object {
    @JvmStatic
    fun getInstance(): ApplicationInfo = ApplicationManager.getApplication().info
  }
}
