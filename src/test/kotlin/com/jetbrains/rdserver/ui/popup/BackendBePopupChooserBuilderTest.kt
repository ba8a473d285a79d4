/*
 * Checks that a list popup built through JBPopupFactory under a guest's client id becomes a
 * BackendBeAbstractPopup shown in that guest's project session, and that choosing from it runs the
 * builder's callbacks. The test boots the Application, registers alice's app and project sessions
 * and builds the popup inside withClientId. It then drives the BeTreeGrid found in activePopups as
 * the guest would and waits for the popup to leave the session.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.openapi.util.Computable
import com.intellij.util.Consumer
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rdserver.clientscope.waitUntil
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class BackendBePopupChooserBuilderTest {
  @Test
  fun `a guest's list popup is shown to it, and its choice and cancel run the callbacks`() {
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val alice = ClientId("alice")
    app.clientSessions.registerSession(GuestAppSession(alice))
    val session = GuestProjectSession(alice, project).also { project.clientSessions.registerSession(it) }
    // A CopyOnWriteArrayList keeps appends from whatever thread runs the callbacks visible to the
    // final assert.
    val events = CopyOnWriteArrayList<String>()

    val popup = ClientId.withClientId(alice) {
      // The cast reaches the setters used below, and it fails if the factory returns another
      // builder type.
      val builder = JBPopupFactory.getInstance().createPopupChooserBuilder(listOf("a", "b", "c")) as PopupChooserBuilder<String>
      builder.setTitle("Pick")
      builder.setItemSelectedCallback(Consumer { events += "selected $it" })
      builder.setItemChoosenCallback(Runnable { events += "chosen" })
      // Returning true from the cancel callback lets the popup close.
      builder.setCancelCallback(Computable { events += "cancel"; true })
      builder.createPopup()
    }
    assertTrue(popup is BackendBeAbstractPopup)
    // The popup is shown outside withClientId, yet it is expected in alice's session, so it keeps
    // the client it was created under.
    popup.showInFocusCenter()

    val model = session.uiInteractionModel.activePopups.single()
    assertEquals("Pick", model.title.value)
    assertEquals(BeCursor.HAND, model.content.cursor)
    val grid = model.content.descendantsOfType(BeTreeGrid::class.java).single()
    assertEquals(BeSpeedSearch.ENABLED_FILTER_AUTO, grid.configuration.speedSearch.value)
    assertEquals(BeScrollSettings.AUTOSCROLL_TO_SELECTION, grid.configuration.autoScroll.value)
    assertTrue(grid.configuration.selectOnMouseOver.value)

    // Row 1 holds b, so the expected order is the selection of b, then the choice, then cancel as
    // the popup closes.
    grid.fakeRoot.children[1].isSelected.set(true)
    grid.mouseClicked.fire(Unit)
    waitUntil { session.uiInteractionModel.activePopups.isEmpty() }
    assertEquals(listOf("selected b", "chosen", "cancel"), events)
    assertFalse(popup.isVisible)
  }
}
