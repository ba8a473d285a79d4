// Stand-in for the host IDE's file editor manager: each client's open files and selected editor; opening a file tells the
// listeners (fileOpenedSync, then selectionChanged) under the client's id. Listeners subscribe for a lifetime.
package com.intellij.openapi.fileEditor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

open class FileEditorManager {
  private class ClientEditors {
    val open = LinkedHashMap<VirtualFile, TextEditor>()
    var selected: TextEditor? = null
  }

  private val clients = ConcurrentHashMap<ClientId, ClientEditors>()
  private val listeners = CopyOnWriteArrayList<FileEditorManagerListener>()

  private val current: ClientEditors
    get() = clients.getOrPut(ClientId.current) { ClientEditors() }

  open val selectedEditor: FileEditor?
    get() = current.selected

  open val selectedTextEditor: Editor?
    get() = current.selected?.editor

  open fun openFile(file: VirtualFile, focusEditor: Boolean): List<FileEditor> {
    val editors = current
    val isNew = file !in editors.open
    val editor = editors.open.getOrPut(file) { TextEditorImpl(file, EditorImpl(FileDocumentManager.getInstance().getDocument(file))) }
    if (isNew) listeners.forEach { it.fileOpenedSync(this, file, mutableListOf(FileEditorWithProvider(editor, "text-editor"))) }
    if (editors.selected !== editor) {
      editors.selected = editor
      listeners.forEach { it.selectionChanged(FileEditorManagerEvent(editor)) }
    }
    return listOf(editor)
  }

  fun addListener(lifetime: Lifetime, listener: FileEditorManagerListener) {
    listeners += listener
    lifetime.onTermination { listeners -= listener }
  }

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.fileEditorManager
  }
}
