/*
 * Turns an AWT component into a BeControl model and turns a string into a BeLabel. The component's
 * runtime class selects a converter, which runs with pinned track options under their client id.
 * JComponent results are then wrapped with action behaviors and, when the border has nonzero
 * insets, given a margin equal to those insets.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.util.ui.JBInsets
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ActionConverterUtil
import com.jetbrains.rdserver.ui.converters.utils.BeScaleUtil
import java.awt.Component
import javax.swing.JComponent
import javax.swing.border.Border

fun Component.toBeModel(
    trackOptions: TrackOptions = TrackOptions.getInstance(),
    lifetime: Lifetime = Lifetime.Eternal
): BeControl {
    // The pinned options supply the client id, so the converter runs in that client's context and
    // receives the same options.
    return TrackOptions.pinClientId(trackOptions).let { pinnedTrackOptions ->
        ClientId.withClientId(pinnedTrackOptions.clientId) {
            RdConverterRegistry.getConverter(this@toBeModel.javaClass)
                .convert(this@toBeModel, pinnedTrackOptions, lifetime)
        }
    }.run {
        if (this@toBeModel is JComponent) {
            ActionConverterUtil.wrapWithActionBehaviors(this@toBeModel, this, lifetime).run {
                if (!this@toBeModel.isEmptyBorder()) {
                    withMargin {
                        // The border is non-null here because isEmptyBorder returned false, which
                        // it does only for a border with non-null insets.
                        val borderInsets = this@toBeModel.border.getBorderInsets(this@toBeModel)
                        // JBInsets are already scaled, so they are converted back to unscaled values
                        if (borderInsets is JBInsets) {
                            margin(
                                BeScaleUtil.descale(borderInsets.left),
                                BeScaleUtil.descale(borderInsets.top),
                                BeScaleUtil.descale(borderInsets.right),
                                BeScaleUtil.descale(borderInsets.bottom)
                            )
                        } else {
                            margin(borderInsets.left, borderInsets.top, borderInsets.right, borderInsets.bottom)
                        }
                    }
                } else {
                    this
                }
            }
        }
        else {
            this
        }
    }
}

/**
 * True for a null border, null insets or all-zero insets, so insets (0,0,0,0) add no margin while
 * (2,0,0,0) do.
 */
private fun JComponent.isEmptyBorder(): Boolean {
    val componentBorder: Border = border ?: return true
    val componentInsets: java.awt.Insets = componentBorder.getBorderInsets(this) ?: return true
    return (componentInsets.left == 0 && componentInsets.top == 0 && componentInsets.right == 0 && componentInsets.bottom == 0)
}

fun String.toBeLabel() = BeLabel(false).apply {
    text.set(this@toBeLabel)
}
