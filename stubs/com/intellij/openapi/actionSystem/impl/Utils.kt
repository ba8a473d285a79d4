// Stand-in for the host IDE's action utilities: the promoters reorder the candidates.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext

object Utils {
  fun rearrangeByPromoters(actions: MutableList<AnAction>, context: DataContext) {
    for (promoter in ActionManager.getInstance().promoters) {
      val promoted = promoter.promote(actions.toList(), context)
      actions.removeAll(promoted)
      actions.addAll(0, promoted)
    }
  }
}
