// Stand-in for the host IDE's view that new elements are created in.
package com.intellij.ide

import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement

interface IdeView {
  fun selectElement(element: PsiElement?)

  fun getDirectories(): Array<PsiDirectory>

  fun getOrChooseDirectory(): PsiDirectory?
}
