/*
 * Int callback that debug-logs the client port value currently held by rdPort, which may be null.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdPort

internal class ClientPortLogger(private val rdPort: RdPort) : (Int) -> Unit {
  override fun invoke(clientPort: Int) {
    BackendPortForwardingModelHost.LOG.debug(LOG_PREFIX + rdPort.clientPort.valueOrNull)
  }

  companion object {
    private val LOG_PREFIX
      get() = ""
  }
}
