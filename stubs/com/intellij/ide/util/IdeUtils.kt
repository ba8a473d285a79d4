// Stand-in for the host IDE's directory chooser and editor helper.
package com.intellij.ide.util

import com.intellij.ide.IdeView
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

object DirectoryChooserUtil {
  // The view's only directory; with several the user would choose, which nobody does here
  fun getOrChooseDirectory(view: IdeView): PsiDirectory? = view.getDirectories().singleOrNull()
}

object EditorHelper {
  fun openInEditor(element: PsiElement, switchToText: Boolean, focusEditor: Boolean): Editor? {
    val file = PsiUtilCore.getVirtualFile(element)?.takeIf { !it.isDirectory } ?: return null
    return (FileEditorManager.getInstance(element.project).openFile(file, focusEditor).firstOrNull() as? TextEditor)?.editor
  }
}
