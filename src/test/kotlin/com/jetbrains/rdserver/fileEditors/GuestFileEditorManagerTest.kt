/*
 * Exercises the server file editor manager from a guest's side. A guest's opens, selections and
 * closes are kept per client, mirrored in the guest's file editor host and editor host, and
 * published on the project message bus under the guest's client id. openAs, which the project-view
 * tests also use, opens a file as a session's client and returns the opened editor together with
 * the text control id the guest model uses for it. The test class boots the application, gives
 * alice both an app and a project session, and records every listener event as "client action
 * file" so that the order can be asserted. Further tests cover hidden files, files no editor can
 * open, and the union of host and guest files.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.ui.BackendNotificationsHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

// The guest opens a file through the project's file editor manager; its text control is named by the tab's file id in its model
fun openAs(session: GuestProjectSession, file: VirtualFile): Pair<EditorImpl, TextControlId> = ClientId.withClientId(session.clientId) {
  // Everything in this block runs under the session's client id, so the manager calls act on that
  // client's tabs.
  val manager = FileEditorManager.getInstance(session.project)
  manager.openFile(file, true)
  // The file id is the key of the host's composites entry whose composite holds this file. single
  // throws unless exactly one composite for the file is open in this session.
  val fileId = BackendFileEditorHost.getInstance(session).composites.entries.single { it.value.file == file }.key
  // selectedTextEditor is read under the guest's id, so it is the editor just opened. The text
  // control id is the file id rendered as a string.
  manager.selectedTextEditor as EditorImpl to TextControlId("$fileId")
}

class GuestFileEditorManagerTest {
  /**
   * Under JUnit 5's default per-method instance lifecycle, these initializers run again for every
   * test method.
   */
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val session = GuestProjectSession(alice, project)
  private val manager = FileEditorManager.getInstance(project) as BackendServerFileEditorManager
  /**
   * A copy-on-write list lets listener callbacks append from any thread while the test reads it.
   */
  private val events = CopyOnWriteArrayList<String>()
  private val root = VirtualFile("src", isDirectory = true)
  private val a = VirtualFile("a.txt", parent = root)
  private val b = VirtualFile("b.txt", parent = root)

  init {
    app.clientSessions.registerSession(GuestAppSession(alice))
    project.clientSessions.registerSession(session)
    // Each callback tags its event with ClientId.current, so the expected strings also prove which
    // client the manager fired the event under.
    project.messageBus.subscribe(Lifetime.Eternal, FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
        events += "${ClientId.current.value} opened $file"
      }

      override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        events += "${ClientId.current.value} closed $file"
      }

      override fun selectionChanged(event: FileEditorManagerEvent) {
        events += "${ClientId.current.value} selected ${event.newEditor?.file}"
      }
    })
  }

  private fun <T> asAlice(action: () -> T) = ClientId.withClientId(alice, action)

  @Test
  fun `a guest opens two files, selects one and closes the other`() {
    openAs(session, a)
    val (bEditor, bId) = openAs(session, b)
    // Read under alice, the markup model contributor of b's editor points back at that same
    // editor.
    assertEquals(bEditor, asAlice { bEditor.markupModelContributor }!!.editor)
    val guest = GuestFileEditorManager.getInstance(session)
    assertEquals(listOf(a, b), guest.getAllFiles())
    // The guest's current file is the last one it opened.
    assertEquals(b, asAlice { manager.currentFile })

    asAlice { manager.setSelectedEditor(a, "text-editor") }
    assertEquals(a, guest.selectedFile)
    val selected = guest.selectedEditor as TextEditor
    // The selected editor's content component carries the client property "showing" set to true.
    assertEquals(true, selected.editor.contentComponent.getClientProperty("showing"))

    // Closing b as alice must also drop it from the guest host's composites, remove its editor
    // synchronizer and clear its markup contributor, as the next four assertions check.
    asAlice { manager.closeFile(b) }
    assertEquals(listOf(a), asAlice { manager.openFiles.toList() })
    assertEquals(listOf(a), BackendFileEditorHost.getInstance(session).composites.values.map { it.file })
    assertNull(BackendEditorHost.getInstance(session).tryGetSynchronizer(bId))
    assertNull(asAlice { bEditor.markupModelContributor })
    // Each open fires its selection event before its opened event. Selecting a fires one
    // selection, and closing b fires only the close.
    assertEquals(listOf("alice selected a.txt", "alice opened a.txt", "alice selected b.txt", "alice opened b.txt",
                        "alice selected a.txt", "alice closed b.txt"), events)
  }

  @Test
  fun `a guest can't open a hidden file, and is told when no editor can open one`() {
    // Hiding the root hides a.txt inside it, so the guest's open returns no editors.
    project.getService(PermissionManagerImpl::class.java).hiddenFromGuests += root
    assertEquals(0, asAlice { manager.openFile(a, true) }.size)
    // The hidden set is cleared so the directory case below fails only because no editor can open
    // it.
    project.getService(PermissionManagerImpl::class.java).hiddenFromGuests.clear()

    val notified = mutableListOf<Notification>()
    BackendNotificationsHost.getInstance(session).notifications.advise(Lifetime.Eternal) { notified += it }
    // A directory has no editor, so the open returns nothing and exactly one notification is
    // published to alice's notifications host.
    assertEquals(0, asAlice { manager.openFile(root, true) }.size)
    assertEquals(1, notified.size)
    // Neither refused open left a file behind in the guest's list.
    assertEquals(emptyList<VirtualFile>(), GuestFileEditorManager.getInstance(session).getAllFiles())
  }

  @Test
  fun `the project's manager keeps the host's and each guest's files apart and spans them where asked`() {
    // The host opens a and alice opens b. Each client's openFiles shows only its own file.
    manager.openFile(a, true)
    asAlice { manager.openFile(b, true) }
    assertEquals(listOf(a), manager.openFiles.toList())
    assertEquals(listOf(b), asAlice { manager.openFiles.toList() })
    // The union lists the host's files and then the guest's, and isFileOpenWithRemotes finds a
    // file opened only by the guest.
    assertEquals(listOf(a, b), manager.getOpenFilesWithRemotes().toList())
    assertTrue(manager.isFileOpenWithRemotes(b))
    assertEquals(2, manager.allEditors.size)

    // Alice also opens a. The host's three-argument close then removes a from alice's tabs as
    // well, leaving only b in the union.
    asAlice { manager.openFile(a, true) }
    manager.closeFile(a, true, true)
    assertEquals(listOf(b), manager.getOpenFilesWithRemotes().toList())
    // Unregistering alice's session drops her files from the union, which ends up empty.
    project.clientSessions.unregisterSession(alice)
    assertEquals(emptyList<VirtualFile>(), manager.getOpenFilesWithRemotes().toList())
  }
}
