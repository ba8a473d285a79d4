package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.tabbedPane
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.unattendedHost.ControlModel

// Builds the control center for the unattended host's controller: its title over the tabs of the registered providers
internal class ControlCenterTabsScope(val parent: ControlModel) {
  /**
   * The extension list is read on each build, so the tabs get the providers registered at that
   * moment; the title sits above them.
   */
  fun build(): BeControl = BeVerticalGrid(listOf(
    BeLabel(CodeWithMePluginBundle.message("control.center.title")).withMargin(TitleMargin),
    tabbedPane(ControlCenterTabs(this, GatewayControlCenterTabProvider.EP_NAME.extensionList)).withMargin(TabsMargin)
  ))
}
