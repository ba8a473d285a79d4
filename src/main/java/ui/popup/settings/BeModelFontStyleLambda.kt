package ui.popup.settings

import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeFontStyle
import com.jetbrains.rd.ui.bedsl.dsl.tryGetSettings

@Suppress("RedundantVisibilityModifier")
internal object BeModelFontStyleLambda : Function1<BeAbstractText, Unit> {
    public override fun invoke(it: BeAbstractText) {
        it.tryGetSettings()?.let {
            it.fontStyle?.set(BeFontStyle.MONOSPACE)
        }
    }
}
