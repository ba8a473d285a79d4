/*
 * Builds a remote radio-button control from a Swing JRadioButton, copying its label, selection and
 * visibility once; when model tracking is on, selection changes arriving from the remote side are
 * replayed on Swing by clicking a button.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rdserver.toRichText
import javax.swing.JRadioButton

class JRadioButtonConverter : RdConverter<JRadioButton> {

  override fun convert(component: JRadioButton, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
    val richText = BeRichText(false)
    richText.text.set(toRichText(component.text))
    val radioButton = BeRadioButton(richText).also { button ->
      button.property.set(component.isSelected)
      button.visible.set(if (component.isVisible) ControlVisibility.Visible else ControlVisibility.Hidden)
      if (trackOptions.modelChangeTrack) {
        // The subscription ends with the given lifetime, and null values are ignored.
        button.property.adviseNotNull(lifetime) { newValue ->
          trackOptions.beforeModelChange?.invoke()
          // A provided radio button takes the click instead of this one
          val target = (trackOptions.modelChangeComponentProvider?.invoke() as? JRadioButton) ?: component
          // Clicking only on a mismatch keeps an already-matching state from being toggled back,
          // and doClick fires the button's Swing listeners.
          if (target.isSelected != newValue) target.doClick()
          // Runs even when no click was needed.
          trackOptions.afterModelChange?.invoke()
        }
      }
    }
    return radioButton
  }
}
