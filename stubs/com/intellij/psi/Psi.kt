// Stand-in for the host IDE's PSI: files and directories of a project as elements.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  val containingFile: PsiFile?
}

abstract class PsiFileSystemItem(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  val parent: PsiDirectory?
    get() = virtualFile.parent?.let { PsiDirectory(project, it) }

  /**
   * Items compare by their file because each lookup here builds a new object; the IDE reuses one
   * element per file.
   */
  override fun equals(other: Any?) = other is PsiFileSystemItem && other.javaClass == javaClass && other.virtualFile == virtualFile

  override fun hashCode() = virtualFile.hashCode()
}

class PsiDirectory(project: Project, file: VirtualFile) : PsiFileSystemItem(project, file) {
  override val containingFile: PsiFile? get() = null
}

class PsiFile(project: Project, file: VirtualFile) : PsiFileSystemItem(project, file) {
  override val containingFile: PsiFile get() = this

  val containingDirectory: PsiDirectory?
    get() = parent
}
