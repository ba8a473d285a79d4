// Stand-in for the framework's generated session protocol models.
package com.jetbrains.codeWithMe.model

enum class CWMSessionStatus { FREE_SESSION, FREE_SESSION_STOPPED, EXPIRED }

enum class GuestTerminationReason { FREE_SESSION_ENDED, UNKNOWN }

enum class TransportType { TurnRelayQuic }

enum class Mode

class Entry

class HostAddress(val address: String)

class SessionResponse(val sessionId: String, val telephonySession: String?)

class RdUserModel(val name: String) {
  val id = ids.incrementAndGet()
}

private val ids = java.util.concurrent.atomic.AtomicInteger()

enum class RdPortType { TCP }

// A guest's connection through a forwarded port: bytes from the guest and bytes to it
class RdConnection(val connectionId: Int) {
  val fromClient = com.jetbrains.rd.util.reactive.Signal<ByteArray>()
  val toClient = com.jetbrains.rd.util.reactive.Signal<ByteArray>()
}

// A port forwarded to a guest: the guest tells the local port it chose and opens connections
class RdPort(val hostPort: Int, val type: RdPortType, val label: String) {
  val clientPort = com.jetbrains.rd.util.reactive.OptProperty<Int>()
  val connections = com.jetbrains.rd.util.reactive.ViewableMap<Int, RdConnection>()
}

class RdPortForwardingModel {
  val ports = com.jetbrains.rd.util.reactive.ViewableMap<Int, RdPort>()
}
