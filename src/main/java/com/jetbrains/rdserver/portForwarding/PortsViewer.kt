/*
 * Lifetime callback that views the manager's ports collection for that lifetime and handles each
 * entry with a PortEntryHandler built around this viewer.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.util.lifetime.Lifetime

class PortsViewer(
  internal val host: BackendPortForwardingModelHost,
  private val portForwardingSettingsManager: PortForwardingManagerImpl
) : (Lifetime) -> Unit {
  override fun invoke(lifetime: Lifetime) {
    portForwardingSettingsManager.ports.view(lifetime, PortEntryHandler(this))
  }
}
