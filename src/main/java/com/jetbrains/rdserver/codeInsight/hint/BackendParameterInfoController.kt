/*
 * Stands in for the parameter-info hint when a guest edits. The model built by updateUi is
 * published to the guest's session, and hiding the hint clears it there.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoController
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoModel
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.core.GuestProjectSession

// The parameter-info hint of a guest's editor, mirrored to the guest
internal class BackendParameterInfoController(
    val myProject: Project,
    val myEditor: Editor,
    override var myParameterInfoControllerData: ParameterInfoControllerData,
    val mySingleParameterInfo: Boolean,
    private val preservedOnHintHidden: Boolean,
    private val session: GuestProjectSession
) : ParameterInfoController {
    var myDisposed = false
    /**
     * Counts as shown from creation until hideHint; isHintShown answers this whatever anyType is.
     */
    private var hintShown = true

    fun isHintShown(anyType: Boolean) = hintShown

    fun hideHint() {
        hintShown = false
        session.parameterInfo.set(null)
    }

    fun isPreservedOnHintHidden() = preservedOnHintHidden

    fun updateUi(singleParameterInfo: Boolean): ParameterInfoModel {
        val descriptors = myParameterInfoControllerData.getDescriptors().map { it.toString() }
        // In single mode only the first descriptor is kept: three descriptors give one, and the
        // current index passes as it is.
        return ParameterInfoModel(if (singleParameterInfo) descriptors.take(1) else descriptors, myParameterInfoControllerData.getCurrentParameterIndex())
    }

    fun syncHintWithThinClient(model: ParameterInfoModel) = session.parameterInfo.set(model)

    /**
     * Not run inline: the update is posted to the application to run later.
     */
    override fun updateComponent() = ApplicationManager.getApplication().invokeLater(UpdateComponentRunnable(this))
}
