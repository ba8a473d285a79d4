// Stand-in for the host IDE's auto-popup: each parameter-info popup asked for is recorded.
package com.intellij.codeInsight

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class AutoPopupController private constructor() {
  val parameterInfoPopups = CopyOnWriteArrayList<Editor>()

  /**
   * Here highlightedElement is ignored and no popup is shown, unlike the IDE, which schedules a
   * parameter-info popup.
   */
  fun autoPopupParameterInfo(editor: Editor, highlightedElement: Any?) {
    parameterInfoPopups += editor
  }

  companion object {
    private val instances = java.util.WeakHashMap<Project, AutoPopupController>()

    @Synchronized
    fun getInstance(project: Project): AutoPopupController = instances.getOrPut(project) { AutoPopupController() }
  }
}
