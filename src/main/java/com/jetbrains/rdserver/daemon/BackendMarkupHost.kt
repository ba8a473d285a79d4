/*
 * Keeps, per document and per editor, a map from guest client id to that guest's contributor. The
 * maps are stored in the document's and editor's user data and created on first bind.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

// Binds a guest's markup models: a contributor for the editor and for its document, each under the guest's client id
class BackendMarkupHost(private val project: Project) {
    fun bindEditor(lifetime: Lifetime, clientId: ClientId, editor: Editor, extensions: List<MarkupModelExtension>) {
        val document = editor.document
        val documentContributors = document.getUserData(DOCUMENT_CONTRIBUTOR_KEY) ?: HashMap<ClientId, BackendMarkupModelContributor>()
            .also { document.putUserData(DOCUMENT_CONTRIBUTOR_KEY, it) }
        val editorContributors = editor.getUserData(EDITOR_CONTRIBUTOR_KEY) ?: HashMap<ClientId, BackendEditorMarkupModelContributor>()
            .also { editor.putUserData(EDITOR_CONTRIBUTOR_KEY, it) }
        // The document's contributor gets no extensions; only the editor's carries the guest's.
        documentContributors[clientId] = BackendMarkupModelContributor(project, lifetime, document, document.markupModel, emptyList())
        // Binding the same client again replaces both entries.
        editorContributors[clientId] = BackendEditorMarkupModelContributor(project, lifetime, editor, extensions)
        // Only the entries go when the lifetime ends; the maps stay attached to the document and
        // editor.
        lifetime.onTermination {
            documentContributors.remove(clientId)
            editorContributors.remove(clientId)
        }
    }

    companion object {
        fun getInstance(project: Project): BackendMarkupHost = project.getService(BackendMarkupHost::class.java)
    }
}
