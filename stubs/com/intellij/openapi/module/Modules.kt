// Stand-in for the host IDE's modules: each module of a project owns the files under its roots.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

class Module(val name: String, val roots: List<com.intellij.openapi.vfs.VirtualFile>, val groupPath: List<String>)

object ModuleUtilCore {
  fun findModuleForPsiElement(element: PsiElement): Module? {
    val files = generateSequence(PsiUtilCore.getVirtualFile(element)) { it.parent }.toList()
    return element.project.modules.find { module -> module.roots.any { it in files } }
  }
}

class ModuleGrouper private constructor() {
  fun getGroupPath(module: Module): List<String> = module.groupPath

  companion object {
    /**
     * The project is ignored in this stub, unlike the host, which picks a grouper per project.
     */
    fun instanceFor(project: Project) = ModuleGrouper()
  }
}
