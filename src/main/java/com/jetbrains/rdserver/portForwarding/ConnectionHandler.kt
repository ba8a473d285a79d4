/*
 * Per-connection callback that logs the connection id, schedules a log line for when the lifetime
 * terminates, then passes the connection to monitorConnection, bound to that lifetime and
 * scheduler.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler

internal class ConnectionHandler(
  private val rdConnection: RdConnection,
  private val lifetime: Lifetime,
  private val rdPort: RdPort,
  private val incomingSignalsScheduler: IScheduler
) : () -> Unit {
  override fun invoke() {
    BackendPortForwardingModelHost.LOG.debug(LOG_PREFIX + rdConnection.connectionId)
    // Fires once the lifetime terminates, so the end of each connection is logged under its id.
    lifetime.onTermination {
      BackendPortForwardingModelHost.LOG.debug(TERMINATION_LOG_PREFIX + rdConnection.connectionId)
    }
    BackendPortForwardingModelHost.monitorConnection(lifetime, rdPort, rdConnection, incomingSignalsScheduler)
  }

  companion object {
    private val LOG_PREFIX
      get() = ""

    private val TERMINATION_LOG_PREFIX
      get() = ""
  }
}
