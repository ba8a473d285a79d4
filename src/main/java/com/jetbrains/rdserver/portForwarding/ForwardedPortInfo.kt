/*
 * Holds one forwarded host port as an immutable value: its number, RdPortType, display label, and
 * optionally extra actions and a PortEventsProcessor.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.rdserver.portForwarding.remoteDev.PortEventsProcessor
import org.jetbrains.annotations.ApiStatus

/**
 * As a data class, equals and copy cover all five fields; the actions list defaults to empty and
 * the processor to null.
 */
@ApiStatus.Experimental
data class ForwardedPortInfo(
  val hostPort: Int,
  val portType: RdPortType,
  val label: String,
  val extraActions: List<AnAction> = emptyList(),
  val eventsProcessor: PortEventsProcessor? = null
)
