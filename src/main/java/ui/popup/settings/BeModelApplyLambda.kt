package ui.popup.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.util.lifetime.Lifetime

@Suppress("ObjectLiteralToLambda", "RedundantVisibilityModifier")
internal class BeModelApplyLambda(private val popup: BeAbstractPopup, private val settings: BePopupSettings, private val lifetime: Lifetime) : Function1<DialogResult, Unit> {

    public override fun invoke(it: DialogResult) {
        when(it) {
            DialogResult.CANCEL -> {
                ApplicationManager.getApplication().invokeLater(object : Runnable { public override fun run() {
                    val result = popup.result
                    val r: Boolean? = settings.cancelCallback?.compute()
                    // Close unless the cancel callback returns false
                    result.set(if (r != false) DialogResult.CLOSE else DialogResult.NONE)
                } }, ModalityState.defaultModalityState())
            }
            DialogResult.OK -> {
                ApplicationManager.getApplication().invokeLater(object : Runnable { public override fun run() {
                    settings.okHandler?.run()
                } }, ModalityState.defaultModalityState())
            }
            DialogResult.CLOSE -> {
                ApplicationManager.getApplication().invokeLater(object : Runnable { public override fun run() {
                    settings.finalRunnable?.run()
                } }, ModalityState.defaultModalityState())
            }
            else -> {
            }
        }
    }
}
