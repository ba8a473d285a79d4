/*
 * Keeps a project-level registry of the editors bound for a guest, keyed by text control id.
 * bindEditor adds an entry for the life of a lifetime. The lookups read that map, and applyChange
 * sets a bound editor's caret and selection from a guest's change. The version exposed to the
 * protocol is the caret model's modification count.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdSelectionChange
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap

// The editors a guest has open, each by its protocol id
class BackendEditorHost(session: GuestProjectSession) {
    /**
     * Holds one synchronizer per text control id; rebinding an id replaces the earlier editor.
     */
    private val editors = ConcurrentHashMap<TextControlId, EditorSynchronizer>()

    class EditorSynchronizer(val editor: EditorImpl) {
        // Read fresh on each get; for example, 7 caret changes so far give RdEditorVersion(7).
        val version: RdEditorVersion
            get() = RdEditorVersion(editor.caretModel.modificationCount)
    }

    fun bindEditor(lifetime: Lifetime, id: TextControlId, editor: EditorImpl) {
        val synchronizer = EditorSynchronizer(editor)
        editors[id] = synchronizer
        // Removes the entry only while it still maps to this synchronizer, so ending an old
        // binding leaves a later rebind of the same id in place.
        lifetime.onTermination { editors.remove(id, synchronizer) }
    }

    fun tryGetOwnRemoteEditor(id: TextControlId): EditorImpl? = editors[id]?.editor

    fun tryGetSynchronizer(id: TextControlId): EditorSynchronizer? = editors[id]

    fun applyChange(change: RdSelectionChangeBase) {
        // Other subtypes of RdSelectionChangeBase throw ClassCastException; after the cast, change
        // is smart-cast.
        change as RdSelectionChange
        // Passes the caret offset and both selection bounds together; an unbound editor id does
        // nothing.
        tryGetOwnRemoteEditor(change.editorId)?.caretModel?.setCaret(change.caretOffset, change.selectionStart, change.selectionEnd)
    }

    companion object {
        /**
         * Resolves the service while the guest's client id is current.
         */
        fun getInstance(session: GuestProjectSession): BackendEditorHost = ClientId.withClientId(session.clientId) { getInstance(session.project) }

        fun getInstance(project: Project): BackendEditorHost = project.getService(BackendEditorHost::class.java)
    }
}
