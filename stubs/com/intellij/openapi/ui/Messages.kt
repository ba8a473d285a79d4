// Stand-in for the host IDE's message boxes: shown through the messages service, which the descriptor may replace.
// The host's own box records what it showed (title, message) and answers the host user's choice, queued by the caller,
// else its default option.
package com.intellij.openapi.ui

import com.intellij.CommonBundle
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

interface DoNotAskOption

interface MessagesService {
  fun showMessageDialog(project: Project?, parentComponent: java.awt.Component?, message: String?, title: String?, options: Array<out String>,
                        defaultOptionIndex: Int, focusedOptionIndex: Int, icon: javax.swing.Icon?, doNotAskOption: DoNotAskOption?,
                        alwaysUseIdeaUI: Boolean, helpId: String?): Int

  companion object {
    fun getInstance(): MessagesService = ApplicationManager.getApplication().getService(MessagesService::class.java)
  }
}

object Messages {
  val shown = CopyOnWriteArrayList<Pair<String, String>>()
  val hostAnswers = ConcurrentLinkedQueue<Int>()

  /**
   * No icon is passed, unlike the host, which shows an error or question icon in these boxes.
   */
  private fun show(project: Project?, message: String, title: String, options: Array<String>, default: Int) =
    MessagesService.getInstance().showMessageDialog(project, null, message, title, options, default, default, null, null, false, null)

  fun showErrorDialog(project: Project?, message: String, title: String) {
    show(project, message, title, arrayOf(CommonBundle.getOkButtonText()), 0)
  }

  fun showYesNoDialog(project: Project?, message: String, title: String): Int =
    show(project, message, title, arrayOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()), 0)

  fun showOkCancelDialog(project: Project?, message: String, title: String): Int =
    show(project, message, title, arrayOf(CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText()), 0)
}
