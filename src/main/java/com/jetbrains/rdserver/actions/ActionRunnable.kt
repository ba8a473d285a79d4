package com.jetbrains.rdserver.actions

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.project.Project

internal class ActionRunnable(private val owner: ActionOwner) : Runnable {

  override fun run() {
    val insideCommand = owner.owner.request.isInsideCommand
    val project = owner.owner.session.project as Project
    if (insideCommand) {
      CommandProcessor.getInstance().executeCommand(project, {
        owner.owner.action.actionPerformed(owner.owner.actionEvent)
      }, null, null)
    }
    else owner.owner.action.actionPerformed(owner.owner.actionEvent)
  }
}
