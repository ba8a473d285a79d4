// Stand-in for the host IDE's parameter info: the hint's data, its model, its listeners, the controllers that plug-ins make for editors, and showing the hint.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import java.util.WeakHashMap

/**
 * No check that the start lies at or before the end, unlike the platform's TextRange, which
 * asserts it.
 */
class TextRange(val startOffset: Int, val endOffset: Int)

class ParameterOwner(private val range: TextRange) {
  fun getTextRange() = range
}

class ParameterInfoControllerData(
  private val descriptors: Array<Any>,
  private val highlighted: Any?,
  private val currentParameterIndex: Int,
  private val parameterOwner: ParameterOwner
) {
  fun getDescriptors() = descriptors

  fun getHighlighted() = highlighted

  fun getCurrentParameterIndex() = currentParameterIndex

  fun getParameterOwner() = parameterOwner
}

// What the hint shows
class ParameterInfoModel(val texts: List<String>, val current: Int) {
  var project: Project? = null
  var range: TextRange? = null
  var editor: Editor? = null
}

interface ParameterInfoListener {
  fun hintUpdated(model: ParameterInfoModel)

  companion object {
    val EP_NAME = ExtensionPointName<ParameterInfoListener>("com.intellij.codeInsight.parameterInfo.listener")
  }
}

// The hint of one editor, given the data again as the caret moves to another parameter
interface ParameterInfoController {
  var myParameterInfoControllerData: ParameterInfoControllerData

  fun updateComponent()
}

// A plug-in's controller for an editor it serves, or null
interface ParameterInfoControllerProvider {
  fun create(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean,
             preservedOnHintHidden: Boolean): ParameterInfoController?

  companion object {
    val EP_NAME = ExtensionPointName<ParameterInfoControllerProvider>("com.intellij.parameterInfoControllerProvider")
  }
}

// The host showing parameter info in an editor, and moving it to another parameter
object ShowParameterInfoHandler {
  private val controllers = WeakHashMap<Editor, ParameterInfoController>()

  @Synchronized
  fun showHint(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean, preservedOnHintHidden: Boolean) {
    val controller = ParameterInfoControllerProvider.EP_NAME.extensionList
      .firstNotNullOfOrNull { it.create(project, editor, data, singleParameterInfo, preservedOnHintHidden) } ?: return
    controllers[editor] = controller
    controller.updateComponent()
  }

  @Synchronized
  fun moveToParameter(editor: Editor, data: ParameterInfoControllerData) {
    controllers[editor]?.apply { myParameterInfoControllerData = data }?.updateComponent()
  }
}
