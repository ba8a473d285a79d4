// Stand-in for the host IDE's parameter info: the hint's data, its model, its listeners and the auto-popup that shows it.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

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
