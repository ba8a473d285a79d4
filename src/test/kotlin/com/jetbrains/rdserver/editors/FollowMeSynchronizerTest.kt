/*
 * Tests FollowMeManager with guests alice and bob, each with a user model in SessionHost and
 * sessions in the application and project. The helpers open files, read the selection, and read
 * BackendUsersHost's model under a given client id, so each guest has its own view. The first test
 * has alice follow bob without full sync. She gets his files and caret until she opens a file of
 * her own, which ends the following on both models. The second test shows that with full sync her
 * own choice leaves the link in place.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rdserver.clientscope.SessionHost
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.followMe.BackendUsersHost
import com.jetbrains.rdserver.followMe.FollowMeManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Path

class FollowMeSynchronizerTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")
  private val editors = FileEditorManager.getInstance(project)

  init {
    for (guest in listOf(alice, bob)) {
      SessionHost.getInstance(project).users[guest] = RdUserModel(guest.value)
      app.clientSessions.registerSession(GuestAppSession(guest))
      project.clientSessions.registerSession(GuestProjectSession(guest, project))
    }
  }

  private fun open(client: ClientId, file: VirtualFile) = ClientId.withClientId(client) { editors.openFile(file, true) }

  private fun selected(client: ClientId) = ClientId.withClientId(client) { editors.selectedEditor?.file }

  private fun model(client: ClientId) = ClientId.withClientId(client) { project.getService(BackendUsersHost::class.java).model }

  @Test
  fun `a follower gets the followed user's files and caret until it picks another file`() {
    val a = VirtualFile("a.txt", "alpha")
    open(bob, a)
    // Alice follows bob without full sync, and bob's already open a.txt becomes her selection at
    // once.
    FollowMeManager.getInstance(project).follow(alice, bob, false)
    assertEquals(a, selected(alice))
    assertEquals(listOf(SessionHost.getInstance(project).users[alice]!!.id), model(bob).followers)
    assertEquals(SessionHost.getInstance(project).users[bob]!!.id, model(alice).follow.value)

    val bobEditor = ClientId.withClientId(bob) { editors.selectedTextEditor } as EditorImpl
    bobEditor.caretModel.moveToOffset(3)
    assertEquals(3, ClientId.withClientId(alice) { editors.selectedTextEditor }!!.caretModel.offset)

    val b = VirtualFile("b.txt")
    open(bob, b)
    assertEquals(b, selected(alice))
    // A LightVirtualFile that bob opens is not passed on, so alice keeps b.txt.
    open(bob, LightVirtualFile("scratch"))
    assertEquals(b, selected(alice))

    // Alice opening her own file ends the following: she leaves followers, bob's followers list
    // empties, and her follow value becomes null.
    open(alice, VirtualFile("c.txt"))
    assertFalse(alice in FollowMeManager.getInstance(project).followers)
    assertEquals(emptyList<Int>(), model(bob).followers)
    assertEquals(null, model(alice).follow.value)
  }

  @Test
  fun `with full sync the follower's own choice doesn't break following`() {
    open(bob, VirtualFile("a.txt"))
    FollowMeManager.getInstance(project).follow(alice, bob, true)
    open(alice, VirtualFile("c.txt"))
    assertEquals(bob, FollowMeManager.getInstance(project).followers[alice])
  }
}
