/*
 * Sets a text element's font style to monospace, and can be passed wherever a function on text is
 * expected.
 */
package ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.rd.ui.bedsl.dsl.tryGetSettings

internal object MonospaceFontStyle : (BeAbstractText) -> Unit {
    override fun invoke(text: BeAbstractText) {
        // Nothing changes when no settings or font style property is available.
        text.tryGetSettings()?.let {
            it.fontStyle?.set(BeFontStyle.MONOSPACE)
        }
    }
}
