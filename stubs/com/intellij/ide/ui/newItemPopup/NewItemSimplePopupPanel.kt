// Stand-in for the host IDE's "new item" popup: a name field over a list of kinds.
package com.intellij.ide.ui.newItemPopup

import java.awt.BorderLayout
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField

class NewItemSimplePopupPanel(items: List<String>) : JPanel(BorderLayout()) {
  val textField = JTextField()
  val list = JList(items.toTypedArray())

  init {
    add(textField, BorderLayout.NORTH)
    add(list, BorderLayout.CENTER)
  }
}
