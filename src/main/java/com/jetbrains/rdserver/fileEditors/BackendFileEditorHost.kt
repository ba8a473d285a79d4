package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap

// A guest's editor tabs by the ids of their files
class BackendFileEditorHost(private val session: GuestProjectSession) {
    val composites = ConcurrentHashMap<Int, EditorComposite>()

    fun bindComposite(fileId: Int, composite: EditorComposite) {
        composites[fileId] = composite
    }

    // The guest closes every tab of the composite's file
    fun closeFileWithCopies(composite: EditorComposite) {
        composites.values.removeIf { it.file == composite.file }
    }

    companion object {
        fun getInstance(session: GuestProjectSession): BackendFileEditorHost =
            ClientId.withClientId(session.clientId) { session.project.getService(BackendFileEditorHost::class.java) }
    }
}
