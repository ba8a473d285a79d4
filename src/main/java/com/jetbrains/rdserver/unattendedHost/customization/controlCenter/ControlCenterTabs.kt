package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.rd.ui.bedsl.dsl.TabBuilder

internal class ControlCenterTabs(
  private val parent: ControlCenterTabsScope,
  private val tabs: List<GatewayControlCenterTabProvider>
) : (TabBuilder) -> Unit {
  // Adds one tab per provider; each tab's control is built lazily with the outer lifetime.
  override fun invoke(tabbedControl: TabBuilder) {
    tabs.forEach { tab -> tabbedControl.tab(tab.title) { tab.getControl(parent.parent.lifetime) } }
  }
}
