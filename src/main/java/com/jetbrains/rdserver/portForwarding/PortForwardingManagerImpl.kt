package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.ViewableMap

// The ports the host forwards to its guests, by host port
class PortForwardingManagerImpl {
  /**
   * One entry per host port. Each guest's port-forwarding host mirrors this map.
   */
  val ports = ViewableMap<Int, ForwardedPortInfo>()

  companion object {
    fun getInstance(project: Project): PortForwardingManagerImpl = project.getService(PortForwardingManagerImpl::class.java)
  }
}
