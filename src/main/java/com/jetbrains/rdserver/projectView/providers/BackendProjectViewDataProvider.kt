/*
 * Builds a backend DataProvider for the current project view selection. create takes the project
 * and selection from the incoming provider and wraps them in Provider, or returns null if either
 * is missing. On each data request, Provider turns the selected tree nodes into file-system PSI
 * items and derives from them navigatables, virtual files, an IDE view, paste targets, modules or
 * module groups. The copy, cut and paste providers are one shared BackendCopyPasteDelegator,
 * handed out only when the requesting client has file write access. The companion object keeps one
 * label shared by all instances.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.module.ModuleGrouper
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.util.PsiUtilCore
import com.jetbrains.rdserver.actions.BackendActionDataProvider
import com.jetbrains.rdserver.actions.BackendDataKeys
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.permissions.PermissionManager
import com.jetbrains.rdserver.projectView.BackendIdeView

class BackendProjectViewDataProvider : BackendActionDataProvider {
  companion object {
    /**
     * Lives in the companion object, so a single value is shared by every instance of the class.
     */
    private var sharedLabel: String? = null

    fun setSharedLabel(label: String?) {
      sharedLabel = label
    }

    fun getSharedLabel(): String? {
      return sharedLabel
    }
  }

  override fun create(dataProvider: DataProvider): DataProvider? {
    val project = CommonDataKeys.PROJECT.getData(dataProvider) ?: return null
    val selection = BackendDataKeys.PROJECT_VIEW_SELECTION.getData(dataProvider) ?: return null

    return Provider(project, selection)
  }

  private class Provider(
    private val project: Project,
    private val selection: BackendProjectViewSelection
  ) : DataProvider {
    /**
     * The selection is resolved again on every call. If no node is a ProjectViewNode, or none
     * resolves to a file-system item, every data id gets null, including NAVIGATABLE_ARRAY, which
     * does not use the files.
     */
    override fun getData(dataId: String): Any? {
      val treeNodes = selection.getNodes(project)
      val nodes = treeNodes.filterIsInstance<ProjectViewNode<*>>()
      if (nodes.isEmpty()) return null
      val psiFiles = nodes.mapNotNull { findPsiElement(it) }.toTypedArray()
      if (psiFiles.isEmpty()) return null
      // Created on every call, even for ids that never use it.
      val copyPasteDelegator = BackendCopyPasteDelegator(project, psiFiles.map { it as PsiElement }.toTypedArray())

      if (CommonDataKeys.NAVIGATABLE_ARRAY.`is`(dataId)) {
        return nodes.toTypedArray()
      }

      if (PlatformDataKeys.VIRTUAL_FILE_ARRAY.`is`(dataId)) {
        return psiFiles.map { it.virtualFile }.toTypedArray()
      }

      if (LangDataKeys.IDE_VIEW.`is`(dataId)) {
        return BackendIdeView(psiFiles)
      }

      if (LangDataKeys.PSI_ELEMENT_ARRAY.`is`(dataId)) {
        return psiFiles
      }

      if (LangDataKeys.PASTE_TARGET_PSI_ELEMENT.`is`(dataId)) {
        // A selected directory takes priority: selecting a directory together with a file returns
        // the directory.
        val directories = psiFiles.filterIsInstance<PsiDirectory>()
        if (directories.isNotEmpty()) return directories.first()
        // No directory selected: fall back to the directory of the first selected file
        return psiFiles.filterIsInstance<PsiFile>().mapNotNull { it.containingDirectory }.firstOrNull()
      }

      if (PlatformDataKeys.COPY_PROVIDER.`is`(dataId)) {
        return withCheckingPermissions(project) { copyPasteDelegator }
      }

      if (PlatformDataKeys.CUT_PROVIDER.`is`(dataId)) {
        return withCheckingPermissions(project) { copyPasteDelegator }
      }

      if (PlatformDataKeys.PASTE_PROVIDER.`is`(dataId)) {
        return withCheckingPermissions(project) { copyPasteDelegator }
      }

      if (PlatformDataKeys.DELETE_ELEMENT_PROVIDER.`is`(dataId)) {
        return withCheckingPermissions(project) { null }
      }

      if (PlatformCoreDataKeys.MODULE.`is`(dataId)) {
        // Items without a module are skipped. Files only from module a give a, while files from
        // modules a and b give null.
        return psiFiles
          .mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }
          .distinct()
          .singleOrNull()
      }

      if (LangDataKeys.MODULE_CONTEXT_ARRAY.`is`(dataId)) {
        // Unlike MODULE, duplicates are kept here, with one entry per item that has a module.
        return psiFiles
          .mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }
          .toTypedArray()
      }

      if (ModuleGroup.ARRAY_DATA_KEY.`is`(dataId)) {
        val grouper = ModuleGrouper.instanceFor(project)
        val selectedModules = psiFiles.mapNotNull { ModuleUtilCore.findModuleForPsiElement(it) }.distinct()
        // Yields one group for each distinct module, built from that module's group path in the
        // project's grouper.
        return selectedModules.map { ModuleGroup(grouper.getGroupPath(it)) }.toTypedArray()
      }

      return null
    }

    /**
     * Access is checked for ClientId.current, so the same selection can give different answers to
     * different clients. getter runs only after the check passes.
     */
    private fun withCheckingPermissions(project: Project, getter: () -> Any?): Any? {
      val permissionManager = PermissionManager.getInstance(project)
      if (!permissionManager.hasFileWriteAccess(ClientId.current)) return null
      return getter()
    }

    /**
     * Tries three sources in order: a value that is already a file-system item, then a PSI
     * element's containing file, then the PSI item found for the node's virtual file.
     */
    private fun findPsiElement(node: AbstractTreeNode<*>): PsiFileSystemItem? {
      // The return inside let exits findPsiElement directly. A PSI element value therefore never
      // reaches the virtual-file fallback, even when containingFile is null.
      return node.value as? PsiFileSystemItem ?:
             (node.value as? PsiElement)?.let { return it.containingFile } ?:
             (node as? ProjectViewNode<*>)?.virtualFile?.let {
               // The cast repeats the safe cast above, because that cast does not smart-cast node
               // inside the lambda. It cannot fail, since this branch runs only when the safe cast
               // succeeded.
               PsiUtilCore.findFileSystemItem((node as ProjectViewNode<*>).project, it)
             }
    }
  }
}
