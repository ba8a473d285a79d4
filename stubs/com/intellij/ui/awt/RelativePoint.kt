// Stand-in for the host IDE's point relative to a component.
package com.intellij.ui.awt

import java.awt.Component
import java.awt.Point

class RelativePoint(val originalComponent: Component, val originalPoint: Point) {
  val component: Component
    get() = originalComponent

  // On screen where the component is shown, else relative to it
  val screenPoint: Point
    get() = Point(originalPoint).also { if (originalComponent.isShowing) it.translate(originalComponent.locationOnScreen.x, originalComponent.locationOnScreen.y) }
}
