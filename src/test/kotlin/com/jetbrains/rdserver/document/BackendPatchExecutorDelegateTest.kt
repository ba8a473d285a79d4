/*
 * Sends RdApplyPathRequest patches for a guest's open hello.txt through BackendRequestDispatcher
 * and checks both the response and its effects. Each patch replaces "hello" with "HELLO", moves
 * the caret and selection, and sets clipboard text. Its expected document, editor and clipboard
 * versions all equal the given number. The first send at 0 succeeds; the second reuses 0 after the
 * document has moved on, so it comes back as a retry and changes nothing.
 */
package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdApplyPathRequest
import com.jetbrains.rd.ide.model.RdClipboardChange
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSelectionChange
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rdserver.clipboard.GuestCopyPasteManager
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.fileEditors.openAs
import com.jetbrains.rdserver.requests.BackendRequestDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BackendPatchExecutorDelegateTest {
  @Test
  fun `a guest's patch applies when its versions match and is retried when stale`() {
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val alice = ClientId("alice")
    app.clientSessions.registerSession(GuestAppSession(alice))
    val session = GuestProjectSession(alice, project).also { project.clientSessions.registerSession(it) }
    val file = VirtualFile("hello.txt", "hello world")
    val (editor, editorId) = openAs(session, file)
    val document = editor.document
    val docId = RdDocumentId(file.path, true)

    // The dispatcher callback fills response, and runBlocking returns it when the block ends, so a
    // null result means no callback had run by then.
    fun send(id: Int, expected: Long) = runBlocking {
      var response: RdResponse? = null
      // The updated document version is expected + 1; for example, 0 gives 1 once the change is
      // applied.
      val patch = RdPatch(
        emptyList(),
        listOf(RdDocumentChange(docId, 0, 5, "HELLO"), RdSelectionChange(editorId, 3, 0, 5), RdClipboardChange("copied")),
        disableCaretShiftOnWhitespace = true,
        expectedDocIds = listOf(docId), expectedDocVersions = listOf(RdDocumentVersion(expected)),
        expectedEditorIds = listOf(editorId), expectedEditorVersions = listOf(RdEditorVersion(expected.toInt())),
        expectedClipboardVersion = expected.toInt(),
        updatedDocIds = listOf(docId), updatedDocVersions = listOf(RdDocumentVersion(expected + 1))
      )
      BackendRequestDispatcher.execute(session, RdApplyPathRequest(id, patch)) { response = it }
      response
    }

    // The success response echoes request id 7.
    assertEquals(RdSuccessResponse(7), send(7, 0))
    assertEquals("HELLO world", document.text)
    assertEquals(listOf(3, 0, 5), editor.caretModel.let { listOf(it.offset, it.selectionStart, it.selectionEnd) })
    assertEquals("copied", GuestCopyPasteManager.getInstance(session.appSession).contents)
    // The patch asked to disable the caret shift, yet the test expects the editor key to be unset
    // once the request is done.
    assertEquals(null, editor.getUserData(EditorImpl.DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION))

    // Version 0 is stale after the first patch declared version 1, so the answer is an
    // RdRetryResponse for id 8 and the text stays unchanged.
    assertEquals(8, (send(8, 0) as RdRetryResponse).requestId)
    assertEquals("HELLO world", document.text)
  }
}
