package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoModel
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

// The parameter-info hint of a guest's editor, mirrored to the guest
internal class BackendParameterInfoController(
  val myProject: Project,
  val myEditor: Editor,
  var myParameterInfoControllerData: ParameterInfoControllerData,
  val mySingleParameterInfo: Boolean,
  private val preservedOnHintHidden: Boolean
) {
  var myDisposed = false
  private var hintShown = true

  // The hint as the guest shows it; null when hidden
  val guestHint = Property<ParameterInfoModel?>(null)

  fun isHintShown(anyType: Boolean) = hintShown

  fun hideHint() {
    hintShown = false
    guestHint.set(null)
  }

  fun isPreservedOnHintHidden() = preservedOnHintHidden

  fun updateUi(singleParameterInfo: Boolean): ParameterInfoModel {
    val descriptors = myParameterInfoControllerData.getDescriptors().map { it.toString() }
    return ParameterInfoModel(if (singleParameterInfo) descriptors.take(1) else descriptors, myParameterInfoControllerData.getCurrentParameterIndex())
  }

  fun syncHintWithThinClient(model: ParameterInfoModel) = guestHint.set(model)

  fun updateComponent() = ApplicationManager.getApplication().invokeLater(UpdateComponentRunnable(UpdateComponentOuter(this)))
}

internal class UpdateComponentOuter(val controller: BackendParameterInfoController)
