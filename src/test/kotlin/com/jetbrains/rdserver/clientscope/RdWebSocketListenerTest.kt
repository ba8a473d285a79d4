/*
 * Follows one RdSocketClient against a LoopbackLobbySocket that greets each connection with hello.
 * The client goes through connecting, receiving text, a pong, a clean close by the server,
 * reconnecting, and an abrupt break after which a further message arrives.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import lobby.LoopbackLobbySocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import kotlin.jvm.internal.Ref

class RdWebSocketListenerTest {
  @BeforeEach
  fun boot() {
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  }

  @Test
  fun `the lobby socket opens, takes text and pongs, closes, and reconnects after an error`() {
    LoopbackLobbySocket("hello").use { lobby ->
      val client = RdSocketClient(lobby.uri)
      client.connect(0)
      waitUntil { client.socket != null && client.received == listOf("hello") }
      // The counter starts at 2, and a single onPong must leave it at 0, so the pong resets the
      // counter rather than decrementing it by one.
      val pongCount = Ref.IntRef().apply { element = 2 }
      RdWebSocketListener(client, pongCount, LifetimeDefinition(), 0).onPong(client.socket, null)
      assertEquals(0, pongCount.element)

      lobby.closeClients()
      waitUntil { client.socket == null }

      // A second connect on the same client brings the second greeting. After breakClients, a
      // third message arrives without another connect call.
      client.connect(0)
      waitUntil { client.received.size == 2 }
      lobby.breakClients()
      waitUntil { client.received.size == 3 }
    }
  }
}
