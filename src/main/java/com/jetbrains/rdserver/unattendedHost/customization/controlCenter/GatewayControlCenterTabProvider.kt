/*
 * Declares the extension point for control-center tabs: each provider gives a title and builds its
 * control on a lifetime, and ControlCenterTabsScope reads the registered list when it builds.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.util.lifetime.Lifetime

// A tab of the unattended host's control center
interface GatewayControlCenterTabProvider {
  val title: String

  fun getControl(lifetime: Lifetime): BeControl

  companion object {
    val EP_NAME = ExtensionPointName<GatewayControlCenterTabProvider>("com.jetbrains.rdserver.gatewayControlCenterTabProvider")
  }
}
