/*
 * Checks BeBackendContextProvider's popup context and its position relative to an owner. A point
 * given as GuestPoint yields a mouse-position context. A plain Point yields null outside
 * unattended mode, and a screen-point context with the same coordinates in unattended mode. The
 * owner's position is then resolved into a pair of anchors, and a point on an unsized owner with
 * no popup size resolves to top-left on both sides.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.application.Application
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeComponentPosition
import com.jetbrains.ide.model.uiautomation.BeMousePositionPopupContext
import com.jetbrains.ide.model.uiautomation.BePopupPoint
import com.jetbrains.ide.model.uiautomation.BeScreenPointPopupContext
import com.jetbrains.rdserver.actions.GuestPoint
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Dimension
import java.awt.Point
import javax.swing.JLabel

class BeBackendContextProviderTest {
  private fun boot(unattended: Boolean) {
    System.setProperty("rdserver.unattended", unattended.toString())
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `a popup point gets its context and its position against its owner`() {
    // With a height of 20, the point (0, 20) lies on the owner's bottom-left corner.
    val owner = JLabel("owner").apply { size = Dimension(100, 20) }
    boot(false)
    assertTrue(BeBackendContextProvider.getPointContext(RelativePoint(owner, GuestPoint(3, 4)), null) is BeMousePositionPopupContext)
    assertNull(BeBackendContextProvider.getPointContext(RelativePoint(owner, Point(3, 4)), null))
    // The same plain point (3, 4) becomes BeScreenPointPopupContext(3, 4) once unattended mode is
    // on.
    boot(true)
    assertEquals(BeScreenPointPopupContext(3, 4), BeBackendContextProvider.getPointContext(RelativePoint(owner, Point(3, 4)), null))

    // The point at the owner's bottom-left, with a 50 by 30 popup, anchors the owner's BOTTOM_LEFT
    // to the popup's TOP_LEFT.
    assertEquals(BePopupPoint("owner", BeComponentPosition.BOTTOM_LEFT, BeComponentPosition.TOP_LEFT),
                 BeBackendContextProvider.getPositionFromRelativePoint("owner", RelativePoint(owner, Point(0, 20)), Dimension(50, 30)))
    // An unsized label with point (5, 5) and a null popup size gives TOP_LEFT for both anchors.
    assertEquals(BePopupPoint("hidden", BeComponentPosition.TOP_LEFT, BeComponentPosition.TOP_LEFT),
                 BeBackendContextProvider.getPositionFromRelativePoint("hidden", RelativePoint(JLabel(), Point(5, 5)), null))
  }
}
