/*
 * Covers port forwarding to a guest. The first test starts a loopback echo server, registers
 * alice's sessions and publishes the port in the project's forwarding manager. It then checks that
 * the guest model gets the port, that each client port set produces a notification naming the
 * guest's local port, that bytes sent from the client come back through an RdConnection, and that
 * removing the port from the manager clears the model. The second test checks that the process
 * watcher finds a port the current process listens on.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notifications
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.clientscope.waitUntil
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.portForwarding.utils.UnixPortForwardingProcessWatcher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.concurrent.thread

class BackendPortForwardingModelHostTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))

  @Test
  fun `a forwarded port is offered to the guest and its connections carry bytes both ways`() {
    // Port 0 lets the system pick a free port, with a backlog of 5, bound to the loopback address.
    val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
      // A buffer of size 1 echoes each byte as soon as it arrives, until the client side closes.
      server.accept().use { socket -> socket.getInputStream().copyTo(socket.getOutputStream(), 1) }
    }
    val port = server.localPort
    val alice = GuestProjectSession(ClientId("alice"), project)
    app.clientSessions.registerSession(GuestAppSession(alice.clientId))
    project.clientSessions.registerSession(alice)
    // Adding the port to the manager's map is what makes it appear in alice's model, which is read
    // just below.
    PortForwardingManagerImpl.getInstance(project).ports[port] = ForwardedPortInfo(port, RdPortType.TCP, "web")

    val model = alice.getService(BackendPortForwardingModelHost::class.java)!!.portForwardingModel
    val rdPort = model.ports[port]!!
    // Clearing the bus first means only notifications from the two set calls are counted.
    Notifications.Bus.shown.clear()
    rdPort.clientPort.set(port)
    rdPort.clientPort.set(port + 1)
    // With port 5000, the text after "guest's " reads "localhost:5000." and then
    // "localhost:5001.", one notification per set.
    assertEquals(listOf("localhost:$port.", "localhost:${port + 1}."), Notifications.Bus.shown.map { it.content.substringAfter("guest's ") })

    val connection = RdConnection(1)
    val received = StringBuilder()
    connection.toClient.advise(Lifetime.Eternal) { synchronized(received) { received.append(String(it)) } }
    // The connection has to be registered under id 1 before bytes are fired, so that they have a
    // route to the server.
    rdPort.connections[1] = connection
    connection.fromClient.fire("hello".toByteArray())
    // The echo arrives on another thread, so reads and appends share a lock on the builder.
    waitUntil { synchronized(received) { received.toString() } == "hello" }

    PortForwardingManagerImpl.getInstance(project).ports.remove(port)
    assertTrue(model.ports.isEmpty())
  }

  @Test
  fun `the watcher sees a port that a process starts listening on`() {
    val watcher = project.getService(UnixPortForwardingProcessWatcher::class.java)
    ServerSocket(0, 5, InetAddress.getLoopbackAddress()).use { server ->
      watcher.resetCounterChannel.trySend(Unit)
      // The watcher must report this port with the current process's pid. The server stays open
      // inside the use block for the whole wait.
      waitUntil { watcher.listeningPorts.value.any { it.port == server.localPort && it.pid == ProcessHandle.current().pid().toInt() } }
    }
  }
}
