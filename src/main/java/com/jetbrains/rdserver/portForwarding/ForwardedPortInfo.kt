package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.rdserver.portForwarding.remoteDev.PortEventsProcessor
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Experimental
data class ForwardedPortInfo(
  val hostPort: Int,
  val portType: RdPortType,
  val label: String,
  val extraActions: List<AnAction> = emptyList(),
  val eventsProcessor: PortEventsProcessor? = null
) {
  override fun hashCode(): Int {
    var hashCode = hostPort.hashCode()
    hashCode = (hashCode * 31) + portType.hashCode()
    hashCode = (hashCode * 31) + label.hashCode()
    hashCode = (hashCode * 31) + extraActions.hashCode()
    return (hashCode * 31) + (eventsProcessor?.hashCode() ?: 0)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other !is ForwardedPortInfo) {
      return false
    }
    return this.hostPort == other.hostPort &&
      this.portType == other.portType &&
      this.label == other.label &&
      this.extraActions == other.extraActions &&
      this.eventsProcessor == other.eventsProcessor
  }
}
