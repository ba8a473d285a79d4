package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterOwner
import com.intellij.codeInsight.hint.TextRange
import com.intellij.openapi.application.Application
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.clientscope.waitUntil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.nio.file.Path

class UpdateComponentRunnableTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val editor = Editor(Document("f(a, b)"))

  private fun data(index: Int, vararg descriptors: Any = arrayOf("a: Int", "b: Int")) =
    ParameterInfoControllerData(arrayOf(*descriptors), null, index, ParameterOwner(TextRange(1, 6)))

  private fun update(controller: BackendParameterInfoController) {
    controller.updateComponent()
    val done = java.util.concurrent.CountDownLatch(1)
    app.invokeLater({ done.countDown() })
    done.await()
  }

  @Test
  fun `the hint is mirrored to the guest, hidden without a highlighted parameter, and popped up again`() {
    val controller = BackendParameterInfoController(project, editor, data(1), false, true)
    update(controller)
    val hint = controller.guestHint.value!!
    assertEquals(listOf("a: Int", "b: Int") to 1, hint.texts to hint.current)
    assertEquals(listOf(1, 6), listOf(hint.range!!.startOffset, hint.range!!.endOffset))

    val single = BackendParameterInfoController(project, editor, data(-1), true, true)
    update(single)
    assertFalse(single.isHintShown(true))
    single.myParameterInfoControllerData = data(0, "a: Int")
    update(single)
    assertEquals(listOf(editor), AutoPopupController.getInstance(project).parameterInfoPopups)
  }
}
