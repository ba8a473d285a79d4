/*
 * Runs host work on a guest's editor and reports the result as a patch. The document text is saved
 * before the action and compared after it. If the document is bound in some open project's
 * document host and its text changed, the patch carries one change replacing the whole old text,
 * plus the document's id and version.
 */
package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.document.BackendDocumentHost

// Runs host work on a guest's editor and describes what it changed as a patch for the guest
class BackendPatchEngine(private val session: GuestAppSession) {
    fun executeBulkUpdate(editor: EditorImpl, action: () -> Unit): RdPatch {
        val document = editor.document
        // Saved before the action so a change can be detected afterwards.
        val before = document.text
        action()
        val synchronizer = ClientId.withClientId(session.clientId) {
            // Finds the first open project whose document host, seen under the guest's client id,
            // has this document bound.
            ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { BackendDocumentHost.getInstance(it).tryGetSynchronizer(document) }
        }
        // Returns an empty patch when the document is unbound in every open project or its text is
        // unchanged.
        if (synchronizer == null || document.text == before) return RdPatch(emptyList(), emptyList())
        // Sends the whole text as a replacement; for example, "abc" becoming "abcd" gives the
        // change (0, 3, "abcd"). The version is read after the action.
        return RdPatch(emptyList(), listOf(RdDocumentChange(synchronizer.documentId, 0, before.length, document.text)),
                       updatedDocIds = listOf(synchronizer.documentId), updatedDocVersions = listOf(synchronizer.version))
    }

    companion object {
        fun getInstance(session: GuestAppSession): BackendPatchEngine =
            ClientId.withClientId(session.clientId) { ApplicationManager.getApplication().getService(BackendPatchEngine::class.java) }
    }
}
