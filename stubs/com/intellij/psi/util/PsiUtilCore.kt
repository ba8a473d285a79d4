// Stand-in for the host IDE's PSI utilities.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem

object PsiUtilCore {
  fun getVirtualFile(element: PsiElement?): VirtualFile? = (element as? PsiFileSystemItem)?.virtualFile ?: element?.containingFile?.virtualFile

  /**
   * Never null here, unlike the IDE's, which gives null when no element is found.
   */
  fun findFileSystemItem(project: Project, file: VirtualFile): PsiFileSystemItem =
    if (file.isDirectory) PsiDirectory(project, file) else PsiFile(project, file)
}
