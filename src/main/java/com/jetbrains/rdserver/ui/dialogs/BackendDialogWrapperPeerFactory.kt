/*
 * Picks the peer for a dialog: when the dialog's project has a guest project session, an
 * RdDialogWrapperPeer bound to that session and its UI interaction model, otherwise a
 * HostDialogWrapperPeer.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.ui.DialogWrapperPeerFactory
import com.intellij.openapi.ui.HostDialogWrapperPeer
import com.jetbrains.rdserver.core.GuestProjectSession

// A dialog shown for a guest goes to the guest; the host's own dialogs stay the host's
class BackendDialogWrapperPeerFactory : DialogWrapperPeerFactory() {
    override fun createPeer(wrapper: DialogWrapper, project: Project?, canBeParent: Boolean,
                            ideModalityType: DialogWrapper.IdeModalityType): DialogWrapperPeer {
        // A null project, a project without a session, or a session that is not a guest's all fall
        // back to the host peer; canBeParent plays no part.
        val session = project?.let { ClientSessionsManager.getProjectSession(it) } as? GuestProjectSession
            ?: return HostDialogWrapperPeer(wrapper)
        return RdDialogWrapperPeer(session, session.uiInteractionModel, wrapper, ideModalityType)
    }
}
