package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.util.Pair

// Answers the guest's file editor of a host editor
class RemoteEditorDataProvider(private val manager: BackendServerFileEditorManager) {
    /**
     * Matches on the identity of the wrapped Editor, and the first match wins. Non-text editors
     * never match, and null means no editor of the manager wraps it.
     */
    fun getFileEditor(editor: Editor): FileEditor? = manager.allEditors.find { (it as? TextEditor)?.editor === editor }
}

// The host's form of a guest's opened editors
fun toEditorsAndProviders(editors: List<FileEditorWithProvider>): Pair<Array<FileEditor>, Array<FileEditorProvider>> =
    Pair(editors.map { it.fileEditor }.toTypedArray(), editors.map { it.provider }.toTypedArray())
