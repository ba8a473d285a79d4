package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.ConcurrentHashMap

// An editor of the host's own
val Editor.isLocal: Boolean
    get() = clientId == ClientId.localId

// Shows the host's focused editor's caret to the other users
class MultiUserCaretSynchronizerProjectService(project: Project) {
    private val lastFocusedEditor = Property<Editor?>(null)

    // The editors whose carets are shown, with their owners
    val registered = ConcurrentHashMap<Editor, ClientId>()

    init {
        project.messageBus.subscribe(project.lifetime, FileEditorManagerListener.FILE_EDITOR_MANAGER, FocusedEditorTracker(lastFocusedEditor))
        // Each focused editor stays registered only while it is the property's value, because view
        // ends the previous lifetime when the value changes.
        lastFocusedEditor.view(project.lifetime, FocusedEditorRegistrar(this))
    }

    fun register(lifetime: Lifetime, clientId: ClientId, editor: Editor) {
        registered[editor] = clientId
        // Removes by key alone. If the same editor was registered again under a later lifetime,
        // ending the earlier lifetime still drops it.
        lifetime.onTermination { registered.remove(editor) }
    }
}
