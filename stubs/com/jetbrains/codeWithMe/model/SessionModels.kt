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
