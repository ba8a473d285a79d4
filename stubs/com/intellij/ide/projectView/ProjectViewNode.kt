// Stand-in for the host IDE's project view node: a tree node with the file it shows.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFileSystemItem

open class ProjectViewNode<T>(project: Project, value: T) : AbstractTreeNode<T>(project, value) {
  /**
   * Taken from a PSI file or directory value here; the platform's base node gives null.
   */
  open val virtualFile: VirtualFile?
    get() = (value as? PsiFileSystemItem)?.virtualFile
}
