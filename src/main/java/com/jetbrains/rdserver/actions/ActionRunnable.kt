/*
 * Performs a resolved action with its prepared event, wrapping the call in a CommandProcessor
 * command when the request asks for it, so its changes are grouped as one command.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.command.CommandProcessor

internal class ActionRunnable(private val execution: BackendActionExecutorDelegate.Execution) : Runnable {

  override fun run() {
    val insideCommand = execution.request.isInsideCommand
    val project = execution.session.project
    if (insideCommand) {
      CommandProcessor.getInstance().executeCommand(project, {
        execution.action.actionPerformed(execution.actionEvent)
      }, null, null)
    }
    else execution.action.actionPerformed(execution.actionEvent)
  }
}
