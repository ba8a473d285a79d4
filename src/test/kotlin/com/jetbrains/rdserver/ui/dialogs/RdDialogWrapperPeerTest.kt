/*
 * Checks where DialogWrapper.show sends a dialog that was made and shown under a guest's client
 * id. open sets the rdserver.unattended property before booting the Application and registers
 * alice's app and project sessions, and clearMode removes the property after each test. With the
 * flag set, alice's dialog appears in her session's activeDialogs, and show waits until the test
 * answers and removes it, so show runs on a separate thread. Without the flag, a modal guest
 * dialog is rejected, a modeless one is shown as modeless, and a dialog made under the host's own
 * id reaches HostDialogWrapperPeer.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.HostDialogWrapperPeer
import com.intellij.openapi.util.ActionCallback
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rdserver.clientscope.waitUntil
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import javax.swing.JComponent
import javax.swing.JLabel
import kotlin.concurrent.thread

class RdDialogWrapperPeerTest {
  private val alice = ClientId("alice")

  private class Confirm(project: Project, modality: IdeModalityType = IdeModalityType.IDE) : DialogWrapper(project, true, modality) {
    init {
      title = "Confirm"
      // DialogWrapper subclasses have to call init() in their constructor; it builds the dialog
      // and takes its content from createCenterPanel.
      init()
    }

    override fun createCenterPanel(): JComponent = JLabel("Proceed?")
  }

  private fun open(unattended: Boolean): Pair<Project, GuestProjectSession> {
    System.setProperty("rdserver.unattended", unattended.toString())
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    app.clientSessions.registerSession(GuestAppSession(alice))
    return project to GuestProjectSession(alice, project).also { project.clientSessions.registerSession(it) }
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `a dialog shown for the unattended controller is shown to it and waits until it is answered`() {
    val (project, session) = open(true)
    val dialog = ClientId.withClientId(alice) { Confirm(project) }
    var shown: ActionCallback? = null
    // show runs on its own thread because here it returns only once the guest's dialog is
    // answered; waitUntil then polls until the BeDialog appears.
    val showing = thread { shown = ClientId.withClientId(alice) { dialog.show() } }

    waitUntil { session.uiInteractionModel.activeDialogs.isNotEmpty() }
    val beDialog = session.uiInteractionModel.activeDialogs.single()
    assertEquals("Confirm", beDialog.title)
    // The center panel's label is expected as the first cell of the first row of the dialog's
    // content grid.
    assertEquals("Proceed?", ((beDialog.content.value as BeGrid).rows[0][0] as BeLabel).text.value)
    val (ok, _) = beDialog.buttons.value.map { it as BeButton }
    // The test acts as the guest: it clicks the first button, sets the result to OK and removes
    // the dialog from activeDialogs, after which show is expected to return.
    ClientId.withClientId(alice) { ok.click.fire(Unit) }
    beDialog.result.set(DialogResult.OK)
    session.uiInteractionModel.activeDialogs.remove(beDialog)
    // join gives up after ten seconds. If show is still blocked at that point, shown stays null
    // and the next line fails with a NullPointerException instead of hanging.
    showing.join(10_000)
    assertTrue(shown!!.isDone)
    assertEquals(DialogWrapper.OK_EXIT_CODE, dialog.exitCode)
  }

  @Test
  fun `outside unattended mode a guest's modal dialog is cancelled, a modeless one is shown modeless, and the host's own stays the host's`() {
    val (project, session) = open(false)
    val dialog = ClientId.withClientId(alice) { Confirm(project) }
    // Without the flag, a modal dialog under a guest's id returns REJECTED at once, ends with the
    // cancel exit code and adds nothing to the session.
    assertEquals(ActionCallback.REJECTED, ClientId.withClientId(alice) { dialog.show() })
    assertEquals(DialogWrapper.CANCEL_EXIT_CODE, dialog.exitCode)
    assertTrue(session.uiInteractionModel.activeDialogs.isEmpty())

    val modeless = ClientId.withClientId(alice) { Confirm(project, DialogWrapper.IdeModalityType.MODELESS) }
    // This show runs on a thread as in the unattended case, and removing its entry below stands
    // for the guest closing it.
    val showing = thread { ClientId.withClientId(alice) { modeless.show() } }
    waitUntil { session.uiInteractionModel.activeDialogs.isNotEmpty() }
    val beDialog = session.uiInteractionModel.activeDialogs.single()
    assertEquals(DialogModality.MODELESS, beDialog.modality)
    session.uiInteractionModel.activeDialogs.remove(beDialog)
    showing.join(10_000)

    // This dialog is made and shown with no client id set, so the host's own id is current.
    // Because HostDialogWrapperPeer.shown must hold only this dialog, neither guest dialog reached
    // the host.
    val hostDialog = Confirm(project)
    hostDialog.show()
    assertEquals(listOf<DialogWrapper>(hostDialog), HostDialogWrapperPeer.shown)
  }
}
