package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.application.ApplicationManager

/**
 * Runnable to wrap update of UI components
 */
internal class UpdateComponentRunnable(val controller: BackendParameterInfoController) : Runnable {

    override fun run() {
        if (controller.myDisposed) return
        val data = controller.myParameterInfoControllerData

        // a parameter is highlighted when there is a single or highlighted descriptor and a current parameter index
        val highlight = (data.getDescriptors().size == 1 || data.getHighlighted() !== null) && data.getCurrentParameterIndex() != -1

        if(controller.mySingleParameterInfo && !highlight && controller.isHintShown(true)) {
            controller.hideHint()
        }

        if(controller.isPreservedOnHintHidden() && highlight && !controller.isHintShown(true)) {
            AutoPopupController.getInstance(controller.myProject).autoPopupParameterInfo(controller.myEditor, null)
        }

        // without a visible hint or a live editor, the update only goes on in a headless environment
        if (!controller.isHintShown(true) || controller.myEditor.isDisposed()) {
            if (!ApplicationManager.getApplication().isHeadlessEnvironment()) return
        }
        val descriptor = controller.updateUi(controller.mySingleParameterInfo)
        descriptor.project = controller.myProject
        descriptor.range = controller.myParameterInfoControllerData.getParameterOwner().getTextRange()
        descriptor.editor = controller.myEditor
        for(listener in ParameterInfoListener.EP_NAME.getExtensionList()) {
            listener.hintUpdated(descriptor)
        }
        controller.syncHintWithThinClient(descriptor)
    }
}
