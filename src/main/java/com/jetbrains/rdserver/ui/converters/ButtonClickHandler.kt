/*
 * Clicks the wrapped button in code when invoked, inside the UI-interaction marker of the
 * application's client session.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import javax.swing.JButton

internal class ButtonClickHandler(
  private val component: JButton
) : () -> Unit {

  override fun invoke() {
    // With no app session the call does nothing and the button is not clicked.
    ClientSessionsManager.getAppSession()?.let {
      BackendFeelLuckyUiHelper.getInstance(it).executeWithUiInteractionMarker(
        BeControlsFeelLuckyUiMarker()
      ) {
        component.doClick()
      }
    }
  }
}
