/*
 * Tests how SessionHost admits QUIC guests. Each accepted connection raises an access
 * notification, which the tests answer by index. Outcomes are read from the project's client
 * sessions, the HostLimitService client count, the addresses of wires the host closes, and the
 * dialogs in Messages.shown. The cases cover duplicate wires for one guest, a refused guest, a
 * returning guest shown a known fingerprint, a free session whose time runs out, and an expired
 * licence. The waitUntil helper defined here is imported by the other test files.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ui.AccessNotification
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.codeWithMe.model.TransportType
import com.jetbrains.rd.platform.codeWithMe.certificates.HostCertificateProvider
import com.jetbrains.rd.platform.codeWithMe.g.z
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicConnection
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.CodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rdserver.connection.GuestWireAcceptor
import com.jetbrains.rdserver.connection.HostLimitService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Polls the condition every 10 ms and throws IllegalStateException("timed out") once 10 000 ms
 * have passed. A condition that is already true returns without sleeping.
 */
fun waitUntil(condition: () -> Boolean) {
  val end = System.currentTimeMillis() + 10_000
  while (!condition()) {
    check(System.currentTimeMillis() < end) { "timed out" }
    Thread.sleep(10)
  }
}

class SessionHostTest {
  private lateinit var project: Project
  /**
   * A copy-on-write list lets the close callback add entries from any thread while the test thread
   * reads them.
   */
  private val closed = CopyOnWriteArrayList<InetSocketAddress>()

  @BeforeEach
  fun open() {
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    project = Project(Path.of("."))
    // Both lists are cleared so that the notification indexes passed to answer start at 0 in each
    // test.
    AccessNotification.shown.clear()
    Messages.shown.clear()
  }

  private fun connect(name: String, port: Int): QuicConnection {
    val connection = QuicConnection(InetSocketAddress("127.0.0.1", port), name, "$name-fingerprint")
    // Every connection is accepted as TurnRelayQuic with the default host certificate. The
    // callback records the remote address of any wire the host closes.
    SessionHost.getInstance(project).acceptConnection(connection, TransportType.TurnRelayQuic, HostCertificateProvider.getDefault()) { closed += it }
    return connection
  }

  private fun guests() = ClientSessionsManager.getProjectSessions(project, false).map { it.clientId }

  private fun answer(index: Int, accepted: Boolean) {
    // Notifications are indexed in arrival order, so answer(2, …) waits for the third one before
    // completing its answer future.
    waitUntil { AccessNotification.shown.size > index }
    AccessNotification.shown[index].answer.complete(accepted)
  }

  @Test
  fun `the host admits a guest on its first wire and refuses the others`() {
    val first = connect("alice", 1001)
    // A second wire for the same client id raises no second notification; the test expects it to
    // be closed while the first stays alive.
    val second = connect("alice", 1002)
    answer(0, true)

    waitUntil { guests() == listOf(ClientId("alice")) }
    waitUntil { closed == listOf(second.remoteAddress) }
    assertEquals(1, AccessNotification.shown.size)
    assertEquals("alice-fingerprint", AccessNotification.shown[0].fingerprint)
    assertTrue(first.lifetime.isAlive)
    waitUntil { project.getService(HostLimitService::class.java).clientCount.value == 1 }
  }

  @Test
  fun `a refused guest is disconnected and a returning one is shown its known fingerprint`() {
    connect("alice", 1001)
    answer(0, true)
    waitUntil { project.getService(HostLimitService::class.java).clientCount.value == 1 }
    val bob = connect("bob", 1003)
    answer(1, false)

    waitUntil { !bob.lifetime.isAlive }
    assertEquals(listOf(ClientId("alice")), guests())
    assertEquals(1, project.getService(HostLimitService::class.java).clientCount.value)
    // After disconnectGuests, alice's new connection raises the third notification, which carries
    // her earlier fingerprint as the known one.
    SessionHost.getInstance(project).disconnectGuests()
    connect("alice", 1004)
    answer(2, true)
    assertEquals("alice-fingerprint", AccessNotification.shown[2].knownFingerprint)

    val dan = CertificateIdentity("dan", "dan", "dan-fingerprint")
    val wire = CodeWithMeWire("dan", QuicStreamTransport(QuicConnection(InetSocketAddress("127.0.0.1", 1005), "dan", "dan-fingerprint")))
    // acceptWire on a GuestWireAcceptor built directly raises the fourth notification. Refusing it
    // makes the status future complete with Failure.
    val status = GuestWireAcceptor(project, dan, false).acceptWire(wire, dan)
    answer(3, false)
    assertEquals(WireConnectStatus.Failure, status.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun `a host without a licence has a free session that ends when its time is up`() {
    val model = z.Q.g(project)
    assertEquals(CWMSessionStatus.FREE_SESSION, SessionHost.getInstance(project).statusHolder.element)
    waitUntil { model.g().value!! < 30 * 60_000L }
    val alice = connect("alice", 1001)
    answer(0, true)
    connect("bob", 1002)
    answer(1, true)
    waitUntil { project.getService(HostLimitService::class.java).clientCount.value == 2 }
    alice.close()
    waitUntil { guests() == listOf(ClientId("bob")) }
    assertEquals(1, project.getService(HostLimitService::class.java).clientCount.value)

    model.g().set(5 * 60_000L)
    // The assertions expect the session to outlive a value of 300 000 but to stop at 30 000.
    assertTrue(model.lifetime().isAlive)
    model.g().set(30_000L)

    // Once stopped, the session has no guests, a client count of 0, and exactly one dialog.
    assertEquals(CWMSessionStatus.FREE_SESSION_STOPPED, SessionHost.getInstance(project).statusHolder.element)
    assertEquals(emptyList<ClientId>(), guests())
    assertEquals(0, project.getService(HostLimitService::class.java).clientCount.value)
    assertEquals(listOf("Session Ended" to "The free session's time is up."), Messages.shown)
    // A connection after the stop is closed at once and raises no notification, so the count of
    // notifications stays at 2.
    val carol = connect("carol", 1003)
    assertTrue(!carol.lifetime.isAlive)
    assertEquals(2, AccessNotification.shown.size)
  }

  @Test
  fun `an expired licence ends the session with its own dialog`() {
    z.Q.g(project).z().set(CWMSessionStatus.EXPIRED)

    assertTrue(!z.Q.g(project).lifetime().isAlive)
    assertEquals("The license has expired.", Messages.shown.single().second)
  }
}
