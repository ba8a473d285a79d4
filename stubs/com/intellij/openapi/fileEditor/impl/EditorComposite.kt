// Stand-in for the host IDE's editor composite: the editors of one open file, one of them selected.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile

open class EditorComposite(val file: VirtualFile, val allEditorsWithProviders: List<FileEditorWithProvider>) {
  val allEditors: List<FileEditor>
    get() = allEditorsWithProviders.map { it.fileEditor }

  var selectedWithProvider: FileEditorWithProvider? = allEditorsWithProviders.firstOrNull()
    private set

  fun setSelectedEditor(editorWithProvider: FileEditorWithProvider) {
    selectedWithProvider = editorWithProvider
  }

  // The editors are released with the composite
  fun dispose() = allEditors.forEach { editor ->
    ((editor as? TextEditor)?.editor as? EditorImpl)?.let {
      it.release()
      Disposer.dispose(it.disposable)
      Disposer.dispose(it.caretModel)
    }
  }
}

class EditorWindow

class HistoryEntry

class FileEditorOpenOptions
