// Stand-in for the framework's anchors: where along a side (start, middle, end) a popup attaches.
package com.jetbrains.rd.ui.util

import com.jetbrains.ide.model.uiautomation.BeComponentPosition

enum class Anchor(val value: Double) {
  START(0.0), MIDDLE(0.5), END(1.0);

  companion object {
    fun toPosition(horizontal: Anchor, vertical: Anchor): BeComponentPosition = BeComponentPosition.valueOf(
      when (vertical) { START -> "TOP"; MIDDLE -> "CENTER"; END -> "BOTTOM" } +
      when (horizontal) { START -> "_LEFT"; MIDDLE -> if (vertical == MIDDLE) "" else "_CENTER"; END -> "_RIGHT" })
  }
}
