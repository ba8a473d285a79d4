package com.jetbrains.rdserver.portForwarding

import com.jetbrains.codeWithMe.model.RdPort
import com.jetbrains.rdserver.portForwarding.notifications.notifyPortCanBeAccessedOnLocalhost
import com.jetbrains.rdserver.portForwarding.notifications.notifyPortsNotMatch

/**
 * Tells the user whether the port chosen on the client side is the same as the forwarded host port.
 */
class PortNumberChecker(private val host: BackendPortForwardingModelHost, private val rdPort: RdPort) : (Int) -> Unit {
  override fun invoke(clientPortNumber: Int) {
    if (clientPortNumber == rdPort.hostPort) {
      notifyPortCanBeAccessedOnLocalhost(
        host.session.project,
        rdPort.hostPort,
        clientPortNumber,
        host.portForwardingModel
      )
    } else {
      notifyPortsNotMatch(host.session.project, rdPort.hostPort, clientPortNumber)
    }
  }
}
