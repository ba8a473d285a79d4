/*
 * Checks that the project's multi-user caret service records only the host's focused text editor,
 * keyed to the local client id. Opening a file under another client leaves that record alone.
 * Opening another host file replaces the entry. Disposing the editor's caret model empties the
 * map. The steps must run in this order, because each assertion reads the same shared map that the
 * earlier steps changed.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class MultiUserCaretSynchronizerTest {
  @Test
  fun `the host's focused editor is registered for multi-user carets until its caret model goes`() {
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val editors = FileEditorManager.getInstance(project)
    val carets = project.getService(MultiUserCaretSynchronizerProjectService::class.java)

    val first = (editors.openFile(VirtualFile("a.txt"), true).single() as TextEditor).editor
    assertEquals(mapOf(first to ClientId.localId), carets.registered.toMap())
    // A file opened under the guest id "alice" must not displace the host's entry, so the map
    // still holds only the first editor.
    ClientId.withClientId(ClientId("alice")) { editors.openFile(VirtualFile("b.txt"), true) }
    assertEquals(mapOf(first to ClientId.localId), carets.registered.toMap())

    val second = (editors.openFile(VirtualFile("c.txt"), true).single() as TextEditor).editor
    assertEquals(mapOf(second to ClientId.localId), carets.registered.toMap())
    // Disposing the caret model, not closing the file, is what removes the editor, so the map is
    // empty afterwards.
    Disposer.dispose(second.caretModel)
    assertEquals(emptyMap<Any, Any>(), carets.registered.toMap())
  }
}
