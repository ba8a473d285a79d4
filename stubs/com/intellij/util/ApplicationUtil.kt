// Stand-in for the host IDE's shortcut to the running application.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager

fun getApplication(): Application = ApplicationManager.getApplication()

val application: Application
  @JvmName("application") get() = ApplicationManager.getApplication()
