package com.jetbrains.rdserver.binding

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clientscope.waitUntil
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import relay.LoopbackRelay
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class RelayConnectionServiceTest {
  private val relay = LoopbackRelay()

  @AfterEach
  fun close() {
    relay.close()
    System.clearProperty("rdserver.unattended")
    System.clearProperty("rdserver.relay.url")
  }

  @Test
  fun `an invitation through the relay lets a guest in over QUIC until all sessions end`() {
    System.setProperty("rdserver.unattended", "true")
    System.setProperty("rdserver.relay.url", relay.url)
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val service = project.getService(RelayConnectionService::class.java)

    val link = service.getServerAddressOf().toCompletableFuture().get(10, TimeUnit.SECONDS)
    assertEquals(link, service.getFirstServerUri())
    assertNotNull(service.getSessionByUri(link))
    assertEquals(link.path.drop(1), service.getFirstSessionId())

    waitUntil { relay.allocations.isNotEmpty() }
    DatagramSocket().use { it.send(DatagramPacket("carol carol-fp".toByteArray(), 14, relay.allocations[0])) }
    waitUntil { ClientSessionsManager.getProjectSessions(project, false).map { it.clientId } == listOf(ClientId("carol")) }

    var terminated = false
    service.terminateAll.advise(Lifetime.Eternal) { terminated = true }
    service.terminateAllSessions()
    assertEquals(true, terminated)
  }
}
