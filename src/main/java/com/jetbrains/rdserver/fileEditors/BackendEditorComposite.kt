package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile

// A guest's editors of one file
class BackendEditorComposite(file: VirtualFile, providers: List<FileEditorWithProvider>, editorManager: FileEditorManagerEx) :
    EditorComposite(file, providers)
