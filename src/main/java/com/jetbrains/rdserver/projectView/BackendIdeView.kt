/*
 * An IdeView over a fixed array of file-system items. It answers directory queries from those
 * items. For remote client sessions only, it forwards selections to the backend project view host
 * and opens non-directory elements in an editor.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.ide.IdeView
import com.intellij.ide.util.DirectoryChooserUtil
import com.intellij.ide.util.EditorHelper
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore

class BackendIdeView(private val psiElements: Array<PsiFileSystemItem>) : IdeView {
  override fun selectElement(element: PsiElement?) {
    selectElementOnClient(element)
  }

  override fun getOrChooseDirectory(): PsiDirectory? {
    return DirectoryChooserUtil.getOrChooseDirectory(this)
  }

  /**
   * Returns only the directories when any exist, so a directory plus a file yields just that
   * directory.
   */
  override fun getDirectories(): Array<PsiDirectory> {
    val directories = psiElements.filterIsInstance<PsiDirectory>().toTypedArray()
    // No directories among the elements: fall back to the directories containing them
    if (directories.isEmpty()) {
      return psiElements.map { it.parent }.filterIsInstance<PsiDirectory>().toTypedArray()
    }
    return directories
  }

  private fun selectElementOnClient(element: PsiElement?) {
    if (element == null) return

    val clientSession = ClientSessionsManager.getProjectSession(element.project) ?: return
    // Local sessions are skipped, so nothing is selected or opened for them.
    if (clientSession.isLocal) return

    val virtualFile = PsiUtilCore.getVirtualFile(element)
    val isDir = element is PsiDirectory
    val projectViewHost = BackendProjectViewHost.getInstance(clientSession)
    projectViewHost.select(selectPlace, element, virtualFile, isDir)

    if (isDir) return
    // Directories stop after the first select, and files stop once an editor opens.
    if (EditorHelper.openInEditor(element, false, true) != null) return

    // Reached only when opening yields null; it selects again under the fallback place, passing
    // true as the directory flag.
    projectViewHost.select(fallbackSelectPlace, element, virtualFile, true)
  }

  companion object {
    const val selectPlace = "ideView.select"
    const val fallbackSelectPlace = "ideView.fallbackSelect"
  }
}
