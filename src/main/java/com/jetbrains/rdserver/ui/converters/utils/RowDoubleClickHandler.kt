/*
 * Replays a left-button double click on a component when invoked, as if a user had clicked it. The
 * click runs inside the current application session's UI helper, with a controls marker attached.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.ui.ClickListener
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent

@Suppress("unused")
internal class RowDoubleClickHandler(val component: JComponent) : (Unit) -> Unit {

    override fun invoke(it: Unit) {
        // Without an application session, this returns and no click is sent.
        val appSession = ClientSessionsManager.getAppSession() ?: return
        BackendFeelLuckyUiHelper.getInstance(appSession).executeWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
            // Simulated double click with the left button
            component.dispatchEvent(
                ClickListener.SyntheticClickEvent(
                    component,
                    System.currentTimeMillis(),
                    InputEvent.BUTTON1_DOWN_MASK,
                    0,
                    0,
                    2,
                    false,
                    MouseEvent.BUTTON1
                )
            )
        }
    }


}
