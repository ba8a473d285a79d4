/*
 * Tests how parameter info hints shown in a guest's editor reach that guest's parameterInfo
 * property. A session for alice is registered in both the application and the project before the
 * editor is opened. The first test records every value pushed to the property while calling
 * showHint and moveToParameter with and without alice's client id. The second checks that an
 * update on a disposed controller leaves the property as it was.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoModel
import com.intellij.codeInsight.hint.ParameterOwner
import com.intellij.codeInsight.hint.ShowParameterInfoHandler
import com.intellij.codeInsight.hint.TextRange
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.fileEditors.openAs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class UpdateComponentRunnableTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val session = GuestProjectSession(alice, project)

  init {
    app.clientSessions.registerSession(GuestAppSession(alice))
    project.clientSessions.registerSession(session)
  }

  /**
   * Declared after init, so the sessions are registered before openAs opens the file.
   */
  private val editor = openAs(session, VirtualFile("f.kt", "f(a, b)")).first

  /**
   * Builds controller data with the given highlighted parameter index and an owner spanning
   * offsets 1 to 6 of "f(a, b)". The descriptors default to two Int parameters.
   */
  private fun data(index: Int, vararg descriptors: Any = arrayOf("a: Int", "b: Int")) =
    ParameterInfoControllerData(arrayOf(*descriptors), null, index, ParameterOwner(TextRange(1, 6)))

  // The hint updates on the UI thread
  private fun <T> updated(action: () -> T): T = action().also {
    // The test waits for a countdown posted after the action, so UI work the action queued ahead
    // of it has run before the result is returned.
    val done = java.util.concurrent.CountDownLatch(1)
    app.invokeLater({ done.countDown() })
    done.await()
  }

  @Test
  fun `parameter info in a guest's editor goes to its model, hidden without a highlighted parameter and popped up again`() {
    val shown = mutableListOf<Pair<List<String>, Int>?>()
    session.parameterInfo.advise(Lifetime.Eternal) { shown += it?.let { hint -> hint.texts to hint.current } }
    // Outside alice's client id the call only pushes null, the first recorded entry.
    updated { ShowParameterInfoHandler.showHint(project, editor, data(1), false, true) }
    assertEquals(listOf(null), shown)
    updated { ClientId.withClientId(alice) { ShowParameterInfoHandler.showHint(project, editor, data(1), false, true) } }
    val hint = session.parameterInfo.value!!
    assertEquals(listOf(1, 6), listOf(hint.range!!.startOffset, hint.range!!.endOffset))

    // Index -1 pushes null. moveToParameter then pushes a one-parameter hint twice, at -1 and then
    // at 0, and adds the editor to the auto-popup list.
    updated { ClientId.withClientId(alice) { ShowParameterInfoHandler.showHint(project, editor, data(-1), true, true) } }
    updated { ShowParameterInfoHandler.moveToParameter(editor, data(0, "a: Int")) }
    assertEquals(listOf(editor), AutoPopupController.getInstance(project).parameterInfoPopups)
    assertEquals(listOf(null, listOf("a: Int", "b: Int") to 1, null, listOf("a: Int") to -1, listOf("a: Int") to 0), shown)
  }

  @Test
  fun `a controller disposed before its update leaves the guest's hint as it was`() {
    val hint = ParameterInfoModel(listOf("a: Int"), 0).also { session.parameterInfo.set(it) }
    // myDisposed is set before run, so the runnable must leave session.parameterInfo untouched.
    val controller = BackendParameterInfoController(project, editor, data(-1), true, true, session).apply { myDisposed = true }
    UpdateComponentRunnable(controller).run()
    assertEquals(hint, session.parameterInfo.value)
  }
}
