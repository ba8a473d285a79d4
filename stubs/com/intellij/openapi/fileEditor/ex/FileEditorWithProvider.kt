// Stand-in for the host IDE's pair of a file editor and the provider that made it, and the registered providers.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: FileEditorProvider)

class FileEditorProviderManager private constructor() {
  private val providers = listOf<FileEditorProvider>(TextEditorProvider())

  fun getProviders(project: Project, file: VirtualFile): Array<FileEditorProvider> = providers.filter { it.accept(project, file) }.toTypedArray()

  companion object {
    private val instance = FileEditorProviderManager()

    @JvmStatic
    fun getInstance() = instance
  }
}
