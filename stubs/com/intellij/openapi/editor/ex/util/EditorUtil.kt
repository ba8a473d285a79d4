// Stand-in for the host IDE's editor utilities: an editor's data context answers the editor and its project.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

object EditorUtil {
  /**
   * Only the editor and project keys are answered; the platform's context answers more.
   */
  fun getEditorDataContext(editor: Editor, project: Project? = null): DataContext = DataContext { dataId ->
    when (dataId) {
      CommonDataKeys.EDITOR.name -> editor
      CommonDataKeys.PROJECT.name -> project
      else -> null
    }
  }
}
