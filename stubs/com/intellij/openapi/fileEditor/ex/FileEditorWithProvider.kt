// Stand-in for the host IDE's pair of a file editor and the provider that made it.
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditor

data class FileEditorWithProvider(val fileEditor: FileEditor, val provider: String)
