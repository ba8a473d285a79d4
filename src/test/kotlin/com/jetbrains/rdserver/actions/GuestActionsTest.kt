/*
 * Tests how BackendRequestDispatcher serves a guest's action requests on a booted host with one
 * registered guest who has hello.txt open in an editor. Recorded actions append their id to
 * performed, marked when a command was open, so assertions see both what ran and how. send runs a
 * request inside runBlocking and returns the response its callback gave. The first test covers
 * composite ids split by "|", delegation flags, promoters, caret offsets and action filters; the
 * second covers editor action requests and the patch they answer.
 */
package com.jetbrains.rdserver.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.Application
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdExecuteLocalActionResponse
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdOffset
import com.jetbrains.rd.ide.model.RdPatchResponse
import com.jetbrains.rd.ide.model.RdRange
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.fileEditors.openAs
import com.jetbrains.rdserver.requests.BackendRequestDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class GuestActionsTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val session = GuestProjectSession(alice, project)
  private val file = VirtualFile("hello.txt", "hello")
  /**
   * Each run appends its id, plus " in command" when a command was open.
   */
  private val performed = mutableListOf<String>()

  private inner class Recorded(private val id: String, private val enabled: Boolean = true) : AnAction() {
    override fun update(e: AnActionEvent) {
      e.getData(CommonDataKeys.EDITOR)
      // An action built with enabled false is disabled by its own update, which is how the
      // dispatcher sees it as unusable.
      e.presentation.isEnabled = enabled
    }

    override fun actionPerformed(e: AnActionEvent) {
      performed += id + if (CommandProcessor.getInstance().currentCommand != null) " in command" else ""
    }
  }

  init {
    app.clientSessions.registerSession(GuestAppSession(alice))
    project.clientSessions.registerSession(session)
    // Cleared so that only the promoter added mid-test can affect candidates.
    ActionManager.getInstance().promoters.clear()
    ActionManager.getInstance().registerAction("copy", Recorded("copy"))
    ActionManager.getInstance().registerAction("disabled", Recorded("disabled", false))
  }

  /**
   * Initialisers run in declaration order, so the editor opens after init has registered the
   * sessions; the pair holds the editor and its id.
   */
  private val opened = openAs(session, file)
  private val editor = opened.first
  private val editorId = opened.second

  /**
   * Null comes back if execute never calls the callback.
   */
  private fun send(request: Any): RdResponse? = runBlocking {
    var response: RdResponse? = null
    BackendRequestDispatcher.execute(session, request) { response = it }
    response
  }

  /**
   * Request id 1 with one delegating flag per part of the id and a second all-true array of the
   * same size; the timestamp holds a collapsed selection at the caret offset.
   */
  private fun call(id: String, delegating: BooleanArray, caret: Int = 0) =
    send(RdCallActionRequest(1, id, delegating, BooleanArray(delegating.size) { true }, true,
                             EditorTimestampModel(editorId, listOf(CaretTimestampModel(RdOffset(caret), RdSelection(RdRange(caret, caret)))))))

  @Test
  fun `a guest's composite action runs its first usable candidate, unless forbidden`() {
    // disabled is skipped, so copy runs, inside a command.
    assertEquals(RdSuccessResponse(1), call("disabled|copy", booleanArrayOf(true, true)))
    assertEquals(listOf("copy in command"), performed)

    // With the first part not delegating, the guest is told to run "local" itself.
    assertEquals(RdExecuteLocalActionResponse("local", 1), call("local|copy", booleanArrayOf(false, true)))
    ActionManager.getInstance().promoters += ActionPromoter { actions, _ -> actions.filterIsInstance<Recorded>() }
    // The promoter keeps only Recorded actions, so the same request now runs copy on the host.
    assertEquals(RdSuccessResponse(1), call("local|copy", booleanArrayOf(false, true)))

    assertTrue(call("disabled", booleanArrayOf(true)) is RdFailureResponse)
    // With the caret sent at offset 2 the answer is a retry and copy does not run.
    assertTrue(call("copy", booleanArrayOf(true), caret = 2) is RdRetryResponse)
    session.actionFilters += ActionFilterProvider(setOf("copy"))
    // A filter naming copy makes the request that succeeded at the start fail.
    assertTrue(call("disabled|copy", booleanArrayOf(true, true)) is RdFailureResponse)
    // Only the calls at the start and after the promoter ran copy.
    assertEquals(listOf("copy in command", "copy in command"), performed)
  }

  @Test
  fun `a guest's editor action edits under suppressed markup sync and answers the patch`() {
    val documentId = RdDocumentId(file.path, true)
    var suppressed = false
    ActionManager.getInstance().registerAction("upper", object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        // Records, during its own run, whether markup sync for the editor's document is
        // suppressed.
        suppressed = e.getData(CommonDataKeys.EDITOR)!!.document.markupModelContributor!!.suppressor.isSuppressed
        editor.document.replaceString(0, 5, "HELLO")
      }
    })

    val response = send(RdCallEditorActionRequest(2, "upper", editorId)) as RdPatchResponse
    // One change: offsets 0 to 5 replaced by HELLO.
    assertEquals(listOf(RdDocumentChange(documentId, 0, 5, "HELLO")), response.patch.changes)
    assertTrue(suppressed)
    // An unregistered action id fails.
    assertTrue(send(RdCallEditorActionRequest(3, "missing", editorId)) is RdFailureResponse)
    // An unknown text control fails even for a registered action.
    assertTrue(send(RdCallEditorActionRequest(4, "upper", TextControlId("other"))) is RdFailureResponse)
  }
}
