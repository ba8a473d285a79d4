// Stand-in for the host IDE's action utilities: the actions registered on a component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import javax.swing.JComponent

object ActionUtil {
  private const val ACTIONS = "AnAction.shortcutSet"

  @Suppress("UNCHECKED_CAST")
  fun getActions(component: JComponent): List<AnAction> = (component.getClientProperty(ACTIONS) as List<AnAction>?) ?: emptyList()

  fun registerAction(component: JComponent, action: AnAction) = component.putClientProperty(ACTIONS, getActions(component) + action)
}
