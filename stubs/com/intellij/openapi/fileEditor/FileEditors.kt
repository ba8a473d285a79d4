// Stand-in for the host IDE's file editors and documents of files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap

interface FileEditor {
  val file: VirtualFile?
}

interface TextEditor : FileEditor {
  val editor: Editor
}

class TextEditorImpl(override val file: VirtualFile, override val editor: EditorImpl) : TextEditor

class FileEditorManagerEvent(val newEditor: FileEditor?)

interface FileEditorManagerListener {
  fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: MutableList<com.intellij.openapi.fileEditor.ex.FileEditorWithProvider>) {}

  fun selectionChanged(event: FileEditorManagerEvent) {}
}

// One document a file, while the file is in use
class FileDocumentManager private constructor() {
  private val documents = WeakHashMap<VirtualFile, Document>()
  private val files = WeakHashMap<Document, VirtualFile>()

  @Synchronized
  fun getDocument(file: VirtualFile): Document = documents.getOrPut(file) { Document(file.text).also { files[it] = file } }

  @Synchronized
  fun getFile(document: Document): VirtualFile? = files[document]

  companion object {
    private val instance = FileDocumentManager()

    fun getInstance() = instance
  }
}
