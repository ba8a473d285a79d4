/*
 * Turns a guest's selected files into project view nodes.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.PsiUtilCore

// The files a guest has selected in its project view
class BackendProjectViewSelection(private val files: List<VirtualFile>) {
  /**
   * One node per file, in the selection's order, each wrapping the file's PSI item in the given
   * project.
   */
  fun getNodes(project: Project): List<AbstractTreeNode<*>> = files.map { ProjectViewNode(project, PsiUtilCore.findFileSystemItem(project, it)) }
}
