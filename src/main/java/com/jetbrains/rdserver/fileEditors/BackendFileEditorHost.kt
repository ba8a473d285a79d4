package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.rd.createLifetime
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.model.HyperlinkNavigateModel
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.concurrent.ConcurrentHashMap

// A guest's editor tabs by the ids of their files
class BackendFileEditorHost(private val session: GuestProjectSession) {
    /**
     * Keyed by file id, so binding a composite again under the same id replaces the earlier one.
     */
    val composites = ConcurrentHashMap<Int, EditorComposite>()

    // Each text editor of the tab is the guest's until it is released: its document by the file's path, the editor as
    // text control "<file id>", and its markup
    fun bindComposite(fileId: Int, composite: EditorComposite) {
        composites[fileId] = composite
        // Only text editors backed by EditorImpl are bound, and the composite's other editors are
        // skipped.
        for (editor in composite.allEditors.mapNotNull { (it as? TextEditor)?.editor as? EditorImpl }) {
            // The bindings end when the editor's disposable is disposed, not when the composite
            // leaves the map.
            val lifetime = editor.disposable.createLifetime()
            // The second argument is false only for a LightVirtualFile.
            val documentId = RdDocumentId(composite.file.path, composite.file !is LightVirtualFile)
            BackendDocumentHost.getInstance(session).bindDocument(lifetime, documentId, editor.document)
            BackendEditorHost.getInstance(session).bindEditor(lifetime, TextControlId("$fileId"), editor)
            BackendMarkupHost.getInstance(session.project).bindEditor(lifetime, session.clientId, editor, listOf(MarkupDiagnostics(), HyperlinkNavigateModel()))
        }
    }

    // The guest closes every tab of the composite's file
    fun closeFileWithCopies(composite: EditorComposite) {
        // Every composite whose file equals this one is removed, including copies under other ids.
        // No editor is disposed here.
        composites.values.removeIf { it.file == composite.file }
    }

    companion object {
        /**
         * The lookup runs under the guest's client id, so the instance found is the one for that
         * guest.
         */
        fun getInstance(session: GuestProjectSession): BackendFileEditorHost =
            ClientId.withClientId(session.clientId) { session.project.getService(BackendFileEditorHost::class.java) }
    }
}
