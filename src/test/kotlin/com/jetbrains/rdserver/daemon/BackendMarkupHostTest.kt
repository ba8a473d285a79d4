/*
 * Tests per-client markup on a guest's editor: the contributor returned under alice's client id,
 * suppression of markup sync during an edit, the diagnostics extension, and hyperlink navigation.
 * The fixture registers alice, opens hello.txt in her session, reads her contributor's extensions
 * under her id, and picks the single MarkupDiagnostics and HyperlinkNavigateModel from them. These
 * fields come after the init block, so the sessions exist before the file is opened.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.application.Application
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HyperlinkNavigateModel
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupDumpInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.highlighters.diagnostics.MarkupDiagnosticsExtensionHandler
import com.jetbrains.rdserver.fileEditors.openAs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BackendMarkupHostTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val session = GuestProjectSession(alice, project)
  private val file = VirtualFile("hello.txt", "hello world")

  init {
    app.clientSessions.registerSession(GuestAppSession(alice))
    project.clientSessions.registerSession(session)
  }

  private val editor = openAs(session, file).first
  /**
   * The contributor is per client, so it is read inside withClientId; outside it the editor has
   * none, as the first test asserts.
   */
  private val extensions = ClientId.withClientId(alice) { editor.markupModelContributor }!!.extensions
  private val diagnostics = extensions.filterIsInstance<MarkupDiagnostics>().single()
  private val hyperlinks = extensions.filterIsInstance<HyperlinkNavigateModel>().single()

  @Test
  fun `each client gets its own contributor, and an edit suppresses its markup sync`() {
    assertNull(editor.markupModelContributor)
    val contributor = ClientId.withClientId(alice) { editor.markupModelContributor }!!
    assertSame(editor, contributor.editor)
    assertSame(editor.document, ClientId.withClientId(alice) { editor.document.markupModelContributor }!!.document)

    // This suppressor belongs to the document's contributor, and both suppression forms below
    // switch it.
    val documentSync = ClientId.withClientId(alice) { editor.document.markupModelContributor }!!.suppressor
    val edit = LifetimeDefinition()
    // The lifetime form keeps sync suppressed until edit is terminated.
    ClientId.withClientId(alice) { editor.suppressMarkupSynchronization(edit, "typing") }
    assertTrue(documentSync.isSuppressed)
    edit.terminate()
    assertFalse(documentSync.isSuppressed)

    runBlocking {
      // The suspending form suppresses sync only while its block runs.
      ClientId.withClientId(alice) { editor.suppressMarkupSynchronization("paste") { assertTrue(documentSync.isSuppressed) } }
    }
    assertFalse(documentSync.isSuppressed)
    // Closing the file as alice removes her contributor.
    ClientId.withClientId(alice) { FileEditorManager.getInstance(project).closeFile(file) }
    assertNull(ClientId.withClientId(alice) { editor.markupModelContributor })
  }

  @Test
  fun `a guest's diagnostics dump the highlighters and the document version`() {
    val first = editor.markupModel.addRangeHighlighter(0, 5)
    val second = editor.markupModel.addRangeHighlighter(6, 11)
    // One replaceString makes the first highlighter report document version 1. The second is
    // marked invalid and drops out of the highlighter dump.
    editor.document.replaceString(0, 5, "HELLO")
    second.isValid = false

    assertEquals(listOf(first.id to 1L), diagnostics.dumpAllHighlighters.sync(Unit).highlighters.map { it.id to it.documentVersion })
    // The dump info still lists both ids, even though the second highlighter is invalid.
    assertEquals(MarkupDumpInfo(HighlighterIdList(listOf(first.id, second.id)), 2, 1), diagnostics.dumpMarkupInfo.sync(Unit))
    val contributor = ClientId.withClientId(alice) { editor.markupModelContributor }!!
    assertFalse(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
    // The value set here is what isDebugMode reads back for the contributor.
    diagnostics.isDebugMode.set(true)
    assertTrue(MarkupDiagnosticsExtensionHandler.isDebugMode(contributor))
  }

  @Test
  fun `a guest's click on a hyperlink navigates it in the project`() {
    val navigated = mutableListOf<Project>()
    val link = EditorHyperlinkSupport(editor).createHyperlink(0, 5) { navigated += it }

    // A fire outside alice's client id navigates nothing. The one under her id runs the link's
    // action with the project.
    hyperlinks.navigate.fire(link.id)
    assertEquals(emptyList<Project>(), navigated)
    ClientId.withClientId(alice) { hyperlinks.navigate.fire(link.id) }
    assertEquals(listOf(project), navigated)
  }
}
