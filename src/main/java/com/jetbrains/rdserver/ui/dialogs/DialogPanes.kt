package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.ActionCallback
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.BorderLayout
import java.awt.Container
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Null without a BorderLayout, or when the slot is empty or holds no JComponent.
 */
private fun Container.paneAt(constraint: String): JComponent? = (layout as? BorderLayout)?.getLayoutComponent(constraint) as? JComponent

// The pane in the centre, empty when there is none
fun Container.extractCenterPane(): JComponent = paneAt(BorderLayout.CENTER) ?: JPanel()

fun Container.extractSouthPane(): JComponent? = paneAt(BorderLayout.SOUTH)

// The row's buttons, converted in order
fun Container.convertButtons(mappedButtons: MutableList<BeControl>, lifetime: Lifetime) {
    // Only direct JButton children, in their order; buttons inside nested panels are not
    // collected.
    components.filterIsInstance<JButton>().forEach { mappedButtons += it.toBeModel(lifetime = lifetime) }
}

// A guest can't answer a modal host dialog outside unattended mode: it is cancelled
fun tryProcessModalOnBackend(dialogWrapper: DialogWrapper, lifetime: LifetimeDefinition, session: GuestProjectSession): ActionCallback? {
    // The dialog is cancelled before its lifetime ends, so anything bound to that lifetime still
    // sees the cancel.
    dialogWrapper.doCancelAction()
    lifetime.terminate()
    return ActionCallback.REJECTED
}

// Once the guest has answered, the dialog is over
fun BeDialog.close(lifetime: LifetimeDefinition, callback: ActionCallback): Boolean {
    // No result yet: the guest has not answered, and nothing is torn down.
    if (result.value == null) return false
    // The lifetime ends before the callback is done, so whatever the callback starts runs without
    // the dialog's subscriptions.
    lifetime.terminate()
    callback.setDone()
    return true
}
