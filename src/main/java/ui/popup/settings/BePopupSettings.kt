package ui.popup.settings

import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.util.Computable
import com.intellij.ui.ActiveComponent
import com.intellij.util.Processor
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.toBeModel
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.JComponent

// What a popup shown to a guest is made of and how it behaves
open class BePopupSettings {
    var title: String? = null
    var content: JComponent? = null
    var footer: JComponent? = null
    var adText: String? = null
    var font: Font? = null
    var requestFocus = false
    var closeOnEnter = false
    var resizable = false
    var movable = false
    var modal = false
    var cancelKeyEnabled = true
    var cancelOnClickOutside = true
    var cancelOnWindowDeactivation = true
    var dimensionServiceKey: String? = null
    var useKeyForXYLocation = false
    var minimumSize: Dimension? = null
    var pinCallback: Processor<in JBPopup>? = null
    var rightToolbarComponent: ActiveComponent? = null
    var leftToolbarComponent: Component? = null
    var cancelCallback: Computable<Boolean>? = null
    var okHandler: Runnable? = null
    var finalRunnable: Runnable? = null
    val popupListeners = mutableListOf<JBPopupListener?>()

    // The content as the guest's model; a monospaced font carries over to its texts
    open fun getBeContent(): BeControl {
        // Without content the guest gets an empty label, so the model is never null.
        val model = content?.toBeModel() ?: BeLabel("")
        // Only the exact family Font.MONOSPACED carries over; other fixed-width families keep the
        // texts' style.
        if (font?.family == Font.MONOSPACED) model.descendantsOfType(BeAbstractText::class.java).forEach(MonospaceFontStyle)
        return model
    }

    // The popup's model; its result runs the cancel callback, the OK handler and the final runnable
    open fun getBeModel(lifetime: Lifetime): BeAbstractPopup = BeAbstractPopup(getBeContent()).also { popup ->
        popup.title.set(title.orEmpty())
        // Results are handled only while the lifetime lives; the listener reads this object's
        // callbacks when a result comes, so later changes to them still apply.
        popup.result.advise(lifetime, PopupResultListener(popup, this, lifetime))
    }
}
