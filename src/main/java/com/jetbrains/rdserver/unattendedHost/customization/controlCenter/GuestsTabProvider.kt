/*
 * Supplies the control-center tab listing the client ids of the current app sessions.
 */
package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.CodeWithMePluginBundle

// The control center's tab of the guests connected to the host
class GuestsTabProvider : GatewayControlCenterTabProvider {
  override val title: String
    get() = CodeWithMePluginBundle.message("control.center.guests")

  /**
   * The label is a snapshot, comma-separated by joinToString, taken when the control is built; it
   * does not change as guests come and go.
   */
  override fun getControl(lifetime: Lifetime) =
    BeLabel(ClientSessionsManager.getAppSessions(false).joinToString { it.clientId.value })
}
