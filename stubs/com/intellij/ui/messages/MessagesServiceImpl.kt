// Stand-in for the host IDE's own message boxes (see Messages).
package com.intellij.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.MessagesService
import java.awt.Component
import javax.swing.Icon

open class MessagesServiceImpl : MessagesService {
  override fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?, options: Array<out String>,
                                 defaultOptionIndex: Int, focusedOptionIndex: Int, icon: Icon?, doNotAskOption: DoNotAskOption?,
                                 alwaysUseIdeaUI: Boolean, helpId: String?): Int {
    // No dialog is shown: the call records the title and message and answers from the queue, else
    // with the default option.
    Messages.shown += title.orEmpty() to message.orEmpty()
    return Messages.hostAnswers.poll() ?: defaultOptionIndex
  }
}
