// Stand-in for the framework's backend action providers: a composite id ("a|b") names candidates; a plain id is the host's action.
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName

interface ActionProvider {
  fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction?

  companion object {
    val EP_NAME = ExtensionPointName<ActionProvider>("com.jetbrains.rdserver.actionProvider")

    fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? =
      EP_NAME.extensionList.firstNotNullOfOrNull { it.getAction(backendActionId, actionEvent) } ?: ActionManager.getInstance().getAction(backendActionId)
  }
}

class CompositeActionId(val actionIds: List<String>) {
  override fun toString() = actionIds.joinToString("|")

  companion object {
    fun from(id: String): CompositeActionId? = id.split('|').takeIf { it.size > 1 }?.let(::CompositeActionId)
  }
}
