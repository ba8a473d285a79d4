// Stand-in for the host IDE's scaled insets: given unscaled, kept scaled by the UI scale.
package com.intellij.util.ui

import java.awt.Insets

class JBInsets(top: Int, left: Int, bottom: Int, right: Int) :
  Insets(JBUIScale.scale(top), JBUIScale.scale(left), JBUIScale.scale(bottom), JBUIScale.scale(right))

// The UI scale, -Dsun.java2d.uiScale, 1 by default
object JBUIScale {
  val factor: Float = System.getProperty("sun.java2d.uiScale")?.toFloatOrNull() ?: 1f

  fun scale(value: Int): Int = Math.round(value * factor)
}
