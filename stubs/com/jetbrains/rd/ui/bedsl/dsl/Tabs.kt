// Stand-in for the framework's UI DSL: tabbed controls, grids, labels and margins that build the model tree.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeTab
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder

class TabBuilder {
  internal val tabs = mutableListOf<BeTab>()

  fun tab(title: String, content: () -> BeControl) {
    tabs += BeTab(title, content)
  }
}

fun tabbedPane(init: (TabBuilder) -> Unit): BeTabbedControl = BeTabbedControl(TabBuilder().also(init).tabs)

fun label(text: String) = BeLabel(text)

class GridBuilder {
  internal val rows = mutableListOf<List<BeControl>>()

  class RowBuilder {
    internal val cells = mutableListOf<BeControl>()

    fun cell(control: BeControl) {
      cells += control
    }
  }

  fun row(init: RowBuilder.() -> Unit) {
    rows += RowBuilder().apply(init).cells
  }

  // Two controls, one row each
  operator fun BeControl.plus(other: BeControl) {
    rows += listOf(this)
    rows += listOf(other)
  }
}

fun verticalGrid(init: GridBuilder.() -> Unit): BeGrid = BeGrid(GridBuilder().apply(init).rows)

fun <T : BeControl> T.withMargin(margin: BeMarginsBuilder.() -> BeMargin): T = also { it.margin = BeMarginsBuilder().margin() }

fun <T : BeControl> T.withCursor(cursor: com.jetbrains.ide.model.uiautomation.BeCursor): T = also { it.cursor = cursor }

fun com.jetbrains.ide.model.uiautomation.BeAbstractText.tryGetSettings(): com.jetbrains.ide.model.uiautomation.BeTextSettings? = textSettings
