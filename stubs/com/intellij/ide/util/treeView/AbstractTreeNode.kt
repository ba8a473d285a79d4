// Stand-in for the host IDE's tree node: a value shown in a tree of a project.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

abstract class AbstractTreeNode<T>(val project: Project, val value: T)
