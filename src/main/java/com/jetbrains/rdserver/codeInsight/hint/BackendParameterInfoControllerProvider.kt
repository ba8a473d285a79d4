/*
 * Creates the parameter-info controller only while the current project client session is a
 * guest's, so the hint goes to that guest.
 */
package com.jetbrains.rdserver.codeInsight.hint

import com.intellij.codeInsight.hint.ParameterInfoController
import com.intellij.codeInsight.hint.ParameterInfoControllerData
import com.intellij.codeInsight.hint.ParameterInfoControllerProvider
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.core.GuestProjectSession

// The host's parameter info in a guest's editor (shown under the guest's client id) goes to the guest
class BackendParameterInfoControllerProvider : ParameterInfoControllerProvider {
    /**
     * For the host's own session, or any that is not a GuestProjectSession, returns null and no
     * controller is made here.
     */
    override fun create(project: Project, editor: Editor, data: ParameterInfoControllerData, singleParameterInfo: Boolean,
                        preservedOnHintHidden: Boolean): ParameterInfoController? =
        (ClientSessionsManager.getProjectSession(project) as? GuestProjectSession)
            ?.let { BackendParameterInfoController(project, editor, data, singleParameterInfo, preservedOnHintHidden, it) }
}
