package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.AutoPopupController
import com.intellij.codeInsight.hint.ParameterInfoListener
import com.intellij.openapi.application.ApplicationManager

/**
 * Runnable to wrap update of UI components
 */
internal class UpdateComponentRunnable(val outer: UpdateComponentOuter) : Runnable {

    override public fun run(): Unit {
        if (outer.controller.myDisposed) return
        val data = outer.controller.myParameterInfoControllerData

        // a parameter is highlighted when there is a single or highlighted descriptor and a current parameter index
        val highlight = (data.getDescriptors().size == 1 || data.getHighlighted() !== null) && data.getCurrentParameterIndex() != -1

        if(outer.controller.mySingleParameterInfo && !highlight && outer.controller.isHintShown(true)) {
            outer.controller.hideHint()
        }

        if(outer.controller.isPreservedOnHintHidden() && highlight && !outer.controller.isHintShown(true)) {
            AutoPopupController.getInstance(outer.controller.myProject).autoPopupParameterInfo(outer.controller.myEditor, null)
        }

        // without a visible hint or a live editor, the update only goes on in a headless environment
        if (!outer.controller.isHintShown(true) || outer.controller.myEditor.isDisposed()) {
            if (!ApplicationManager.getApplication().isHeadlessEnvironment()) return
        }
        val descriptor = outer.controller.updateUi(outer.controller.mySingleParameterInfo)
        descriptor.project = outer.controller.myProject
        descriptor.range = outer.controller.myParameterInfoControllerData.getParameterOwner().getTextRange()
        descriptor.editor = outer.controller.myEditor
        for(listener in ParameterInfoListener.EP_NAME.getExtensionList()) {
            listener.hintUpdated(descriptor)
        }
        outer.controller.syncHintWithThinClient(descriptor)
    }
}
