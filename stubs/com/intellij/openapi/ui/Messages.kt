// Stand-in for the host IDE's message boxes: each one shown is recorded as (title, message).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object Messages {
  val shown = CopyOnWriteArrayList<Pair<String, String>>()

  fun showErrorDialog(project: Project?, message: String, title: String) {
    shown += title to message
  }
}
