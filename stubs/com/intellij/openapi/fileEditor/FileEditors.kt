// Stand-in for the host IDE's file editors, their providers and events, and the documents of files.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.JPanel

interface FileEditor {
  val file: VirtualFile?
  val component: JComponent
}

interface TextEditor : FileEditor {
  val editor: Editor
}

class TextEditorImpl(override val file: VirtualFile, override val editor: EditorImpl) : TextEditor {
  override val component = JPanel()
}

interface FileEditorProvider {
  val editorTypeId: String

  fun accept(project: Project, file: VirtualFile): Boolean

  fun createEditor(project: Project, file: VirtualFile): FileEditor
}

// The host's text editor: one for any file that is not a directory
class TextEditorProvider : FileEditorProvider {
  override val editorTypeId = "text-editor"

  /**
   * Binary files are accepted too, whereas the platform's text editor provider also turns down
   * binary and too-large files.
   */
  override fun accept(project: Project, file: VirtualFile) = !file.isDirectory

  override fun createEditor(project: Project, file: VirtualFile) = TextEditorImpl(file, EditorImpl(FileDocumentManager.getInstance().getDocument(file)))
}

class FileEditorManagerEvent(val manager: FileEditorManager, val oldEditorWithProvider: FileEditorWithProvider?,
                             val newEditorWithProvider: FileEditorWithProvider?) {
  val newEditor: FileEditor?
    get() = newEditorWithProvider?.fileEditor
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
