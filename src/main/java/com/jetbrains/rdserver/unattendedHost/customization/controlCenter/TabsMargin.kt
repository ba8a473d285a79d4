/*
 * Singleton function object that turns a margins builder into one fixed margin, 25, 5, 25, 10,
 * wherever a builder-to-margin function is accepted.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder

internal object TabsMargin : (BeMarginsBuilder) -> BeMargin {
  override fun invoke(withMargin: BeMarginsBuilder): BeMargin = withMargin.margin(25, 5, 25, 10)
}
