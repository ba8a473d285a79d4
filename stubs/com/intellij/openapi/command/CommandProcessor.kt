// Stand-in for the host IDE's command processor: runs a command, which undo treats as one step, and tells which one runs.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

class CommandProcessor {
  @Volatile
  var currentCommand: Runnable? = null
    private set

  /**
   * The name and group id are ignored; no undo step is recorded here.
   */
  fun executeCommand(project: Project?, command: Runnable, name: String?, groupId: Any?) {
    currentCommand = command
    try {
      command.run()
    }
    finally {
      currentCommand = null
    }
  }

  companion object {
    private val instance = CommandProcessor()

    fun getInstance() = instance
  }
}
