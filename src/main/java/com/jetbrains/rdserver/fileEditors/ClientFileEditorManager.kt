/*
 * Declares one client's file operations: opening, closing, asking whether a file is open, and
 * listing open files, all editors and a file's selected editor with its provider.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile

// The file editors of one client
interface ClientFileEditorManager {
    fun openFile(file: VirtualFile, forceCreate: Boolean): List<FileEditorWithProvider>

    fun closeFile(file: VirtualFile, closeAllCopies: Boolean)

    fun isFileOpen(file: VirtualFile): Boolean

    fun getAllFiles(): List<VirtualFile>

    fun getAllEditors(): List<FileEditor>

    fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider?
}
