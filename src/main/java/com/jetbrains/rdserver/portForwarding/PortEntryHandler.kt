package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdPort
import com.jetbrains.rd.util.lifetime.Lifetime

// Offers a forwarded port in the guest's model while it is forwarded, and serves the guest's use of it
internal class PortEntryHandler(private val viewer: PortsViewer) : (Lifetime, Map.Entry<Int, ForwardedPortInfo>) -> Unit {
  override fun invoke(lifetime: Lifetime, entry: Map.Entry<Int, ForwardedPortInfo>) {
    val host = viewer.host
    val info = entry.value
    val rdPort = RdPort(info.hostPort, info.portType, info.label)
    // Keyed by host port, so a later entry for the same port replaces the earlier RdPort.
    host.portForwardingModel.ports[info.hostPort] = rdPort
    lifetime.onTermination { host.portForwardingModel.ports.remove(info.hostPort) }
    rdPort.clientPort.advise(lifetime, ClientPortLogger(rdPort))
    rdPort.clientPort.advise(lifetime, PortNumberChecker(host, rdPort))
    // Each connection is served until its own lifetime ends, and that lifetime ends with the
    // port's.
    rdPort.connections.view(lifetime) { connectionLifetime, connection ->
      ConnectionHandler(connection.value, connectionLifetime, rdPort, host.scheduler)()
    }
  }
}
