/*
 * Reacts to a guest popup's result: CANCEL runs the cancel callback and then answers CLOSE or
 * NONE, OK runs the OK handler, CLOSE runs the final runnable, and other results do nothing. Each
 * reaction is posted with invokeLater at the default modality state, so callbacks run later on the
 * UI thread rather than inside the protocol callback.
 */
package ui.popup.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.lifetime.Lifetime

internal class PopupResultListener(private val popup: BeAbstractPopup, private val settings: BePopupSettings, private val lifetime: Lifetime) : (DialogResult) -> Unit {

    override fun invoke(result: DialogResult) {
        when(result) {
            DialogResult.CANCEL -> {
                ApplicationManager.getApplication().invokeLater(Runnable {
                    val r: Boolean? = settings.cancelCallback?.compute()
                    // Close unless the cancel callback returns false
                    popup.result.set(if (r != false) DialogResult.CLOSE else DialogResult.NONE)
                }, ModalityState.defaultModalityState())
            }
            DialogResult.OK -> {
                ApplicationManager.getApplication().invokeLater(Runnable {
                    // OK does not set CLOSE here, so the popup stays listed until something else
                    // sets it.
                    settings.okHandler?.run()
                }, ModalityState.defaultModalityState())
            }
            DialogResult.CLOSE -> {
                ApplicationManager.getApplication().invokeLater(Runnable {
                    settings.finalRunnable?.run()
                }, ModalityState.defaultModalityState())
            }
            else -> {
            }
        }
    }
}
