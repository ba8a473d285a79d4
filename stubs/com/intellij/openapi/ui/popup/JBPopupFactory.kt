// Stand-in for the host IDE's popup factory, an application service the descriptor may replace.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.application.ApplicationManager
import javax.swing.JList

open class JBPopupFactory {
  open fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = PopupChooserBuilder(JList(java.util.Vector(list)))

  companion object {
    fun getInstance(): JBPopupFactory = ApplicationManager.getApplication().getService(JBPopupFactory::class.java)
  }
}
