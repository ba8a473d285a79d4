/*
 * Listens for editor selection changes and keeps a shared property pointing at the last selected
 * local text editor. The property is set on selection and cleared when that editor's caret model
 * is disposed, unless another editor has replaced it by then.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.CaretModelImpl
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.reactive.Property

class FocusedEditorTracker(
    private val lastFocusedEditor: Property<Editor?>
) : FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
        val textEditor = event.newEditor as? TextEditor ?: return
        val editor = textEditor.editor ?: return
        // Editors for which isLocal is false leave the property unchanged.
        if (!editor.isLocal) {
            return
        }
        val model = editor.caretModel as? CaretModelImpl ?: return
        // Without a caret-model lifetime there is no cleanup hook, so the editor is not recorded
        // at all.
        val lifetime = model.createLifetime() ?: return
        // Remember the editor while its caret model lives; forget it on disposal if it is still the focused one.
        lifetime.bracket(
            { lastFocusedEditor.set(editor) },
            {
                if (lastFocusedEditor.value == editor) {
                    lastFocusedEditor.set(null)
                }
            }
        )
    }
}
