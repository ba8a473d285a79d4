/*
 * Checks that the backend messages service routes dialogs by client. boot sets the unattended
 * property, registers alice, and clears both the record of shown dialogs and the queue of host
 * answers. A host dialog is recorded as (title, message) and returns the next queued answer. A
 * guest's dialog is never shown: yes/no returns 1 and ok/cancel returns -1, while yes/no inside
 * the feel-lucky UI marker returns 0. In unattended mode, alice's dialog is shown like the host's.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.ui.Messages
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendMessagesServiceTest {
  private val alice = ClientId("alice")

  private fun boot(unattended: Boolean) {
    System.setProperty("rdserver.unattended", unattended.toString())
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0").clientSessions.registerSession(GuestAppSession(alice))
    Messages.shown.clear()
    Messages.hostAnswers.clear()
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `the host gets its dialog, a guest gets no dialog but the box's safe answer`() {
    boot(false)
    // The host's next dialog takes this queued answer of 1.
    Messages.hostAnswers += 1
    assertEquals(1, Messages.showYesNoDialog(null, "Delete?", "Host"))
    assertEquals(listOf("Host" to "Delete?"), Messages.shown)

    ClientId.withClientId(alice) {
      Messages.showErrorDialog(null, "Failed", "Guest")
      assertEquals(1, Messages.showYesNoDialog(null, "Delete?", "Guest"))
      assertEquals(-1, Messages.showOkCancelDialog(null, "Go on?", "Guest"))
      val helper = BackendFeelLuckyUiHelper.getInstance()
      // Inside the marker the same yes/no question returns 0 instead of 1.
      assertEquals(0, helper.executeWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) { Messages.showYesNoDialog(null, "Delete?", "Guest") })
    }
    // Only the host's dialog was recorded. None of alice's four calls, the error dialog included,
    // showed anything.
    assertEquals(1, Messages.shown.size)
  }

  @Test
  fun `the unattended controller gets the host's dialog`() {
    boot(true)
    Messages.hostAnswers += 1
    // In unattended mode, alice's yes/no dialog is recorded and takes the queued host answer.
    assertEquals(1, ClientId.withClientId(alice) { Messages.showYesNoDialog(null, "Delete?", "Controller") })
    assertEquals(listOf("Controller" to "Delete?"), Messages.shown)
  }
}
