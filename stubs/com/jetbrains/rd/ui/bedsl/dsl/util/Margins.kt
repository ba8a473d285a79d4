// Stand-in for the framework's UI DSL margins.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeMarginType

class BeMarginsBuilder {
  fun margin(left: Int, top: Int, right: Int, bottom: Int) = BeMargin(left, top, right, bottom)

  // A dialog's usual margin
  fun margin(type: BeMarginType) = when (type) {
    BeMarginType.DefaultDialogMargin -> BeMargin(12, 12, 12, 12)
  }
}
