/*
 * Implements JBPopup by putting a model built from BePopupSettings into the interaction model's
 * active popups. showInFocusCenter builds the model on a fresh lifetime; cancel only sets CANCEL
 * on it, and the CLOSE that PopupResultListener then sets removes it and ends that lifetime.
 * isVisible reports whether the model is still listed.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.ui.popup.JBPopup
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import ui.popup.settings.BePopupSettings

// A popup shown to a guest: its model is in the guest's active popups until the popup closes
class BackendBeAbstractPopup(private val popupsModel: UIAutomationInteractionModel?, private val settings: BePopupSettings) : JBPopup {
  /**
   * Null until shown, so cancel does nothing and isVisible is false before then.
   */
  private var model: BeAbstractPopup? = null

  override fun showInFocusCenter() {
    val lifetime = LifetimeDefinition()
    val popup = settings.getBeModel(lifetime)
    model = popup
    popupsModel?.activePopups?.add(popup)
    popup.result.advise(lifetime) {
      if (it == DialogResult.CLOSE) {
        popupsModel?.activePopups?.remove(popup)
        // Terminating also ends this subscription and the result listener advised on the same
        // lifetime.
        lifetime.terminate()
      }
    }
  }

  override fun cancel() {
    model?.result?.set(DialogResult.CANCEL)
  }

  override fun isVisible() = model?.let { popupsModel?.activePopups?.contains(it) } ?: false
}
