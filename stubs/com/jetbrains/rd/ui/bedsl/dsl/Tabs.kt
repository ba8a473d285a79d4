// Stand-in for the framework's UI DSL: builds a tabbed control from its tabs, each built when first shown.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl

class TabBuilder {
  internal val tabs = mutableListOf<BeTab>()

  fun tab(title: String, content: () -> BeControl) {
    tabs += BeTab(title, content)
  }
}

fun tabbedPane(init: (TabBuilder) -> Unit): BeTabbedControl = BeTabbedControl(TabBuilder().also(init).tabs)
