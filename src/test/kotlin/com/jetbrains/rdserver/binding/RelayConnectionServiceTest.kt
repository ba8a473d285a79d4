/*
 * Drives RelayConnectionService against a local LoopbackRelay whose URL is passed in a system
 * property before the application boots. The first test gets an invitation link and checks that
 * the service's lookup methods agree with it. It then sends a datagram to the relay's first
 * allocation so a guest session appears, terminates all sessions, and expects a different link
 * afterward. The second test points the relay URL at a port with nothing listening, so getting the
 * address fails and the host shows an error dialog.
 */
package com.jetbrains.rdserver.binding

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.platform.codeWithMe.g.z
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clientscope.waitUntil
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import relay.LoopbackRelay
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

class RelayConnectionServiceTest {
  private val relay = LoopbackRelay()

  @AfterEach
  fun close() {
    relay.close()
    // System properties are JVM-wide, so clearing them keeps one test's settings out of the next
    // boot.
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

    // The future completes with the invitation URI. The 10-second bound makes a stalled relay fail
    // the test instead of hanging it.
    val link = service.getServerAddressOf().toCompletableFuture().get(10, TimeUnit.SECONDS)
    assertEquals(link, service.getFirstServerUri())
    assertNotNull(service.getSessionByUri(link))
    // The session id is the link's path without its leading slash; for example, a path of /abc
    // gives abc.
    assertEquals(link.path.drop(1), service.getFirstSessionId())

    waitUntil { relay.allocations.isNotEmpty() }
    // The payload length of 14 is exactly the byte count of "carol carol-fp", sent to the first
    // address the relay allocated. The wait below then expects exactly one session, for client id
    // carol.
    DatagramSocket().use { it.send(DatagramPacket("carol carol-fp".toByteArray(), 14, relay.allocations[0])) }
    waitUntil { ClientSessionsManager.getProjectSessions(project, false).map { it.clientId } == listOf(ClientId("carol")) }

    var terminated = false
    // The listener is registered before terminateAllSessions, and the assertion right after the
    // call expects the signal to have fired during it.
    service.terminateAll.advise(Lifetime.Eternal) { terminated = true }
    service.terminateAllSessions()
    assertEquals(true, terminated)
    waitUntil { ClientSessionsManager.getProjectSessions(project, false).isEmpty() }
    // After termination, a fresh address request must yield a new link, not the old one.
    val next = service.getServerAddressOf().toCompletableFuture().get(10, TimeUnit.SECONDS)
    assertNotEquals(link, next)
  }

  @Test
  fun `a relay that can't be reached ends the session with the error dialog`() {
    // Binding port 0 and closing the socket at once yields a free local port, so nothing answers
    // at this relay URL.
    System.setProperty("rdserver.relay.url", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/session")
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    Messages.shown.clear()

    // The failure surfaces as the ExecutionException thrown by the future's get.
    assertThrows<ExecutionException> { project.getService(RelayConnectionService::class.java).getServerAddressOf().toCompletableFuture().get(10, TimeUnit.SECONDS) }
    waitUntil { Messages.shown.isNotEmpty() }
    assertEquals(listOf("Session Ended" to "The session ended with an error."), Messages.shown)
    assertFalse(z.Q.g(project).lifetime().isAlive)
  }
}
