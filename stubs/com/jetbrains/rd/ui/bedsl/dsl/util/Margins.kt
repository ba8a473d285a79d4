// Stand-in for the framework's UI DSL margins: a margin set on a control.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeMargin

class BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)
}

fun <T : BeControl> T.withMargin(margin: (BeMarginsBuilder) -> BeMargin): T = also { it.margin = margin(BeMarginsBuilder()) }
