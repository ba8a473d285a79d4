// Stand-in for the host IDE's UI utilities: marks a component as showing or focused for code that asks it.
package com.intellij.util.ui

import javax.swing.JComponent

object UIUtil {
  fun markAsShowing(component: JComponent, value: Boolean) = component.putClientProperty("showing", value)

  fun markAsFocused(component: JComponent, value: Boolean) = component.putClientProperty("focused", value)
}
