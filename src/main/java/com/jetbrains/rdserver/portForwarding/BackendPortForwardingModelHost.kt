/*
 * Gives each guest a port-forwarding model that is filled for the life of the service.
 * monitorConnection serves one guest connection. It opens a loopback socket to the host port,
 * queues the guest's bytes onto the single-thread scheduler for writing, and runs a daemon thread
 * that reads the socket and fires each chunk back to the guest. Closing the socket when the
 * connection's lifetime ends stops both directions.
 */
package com.jetbrains.rdserver.portForwarding

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPort
import com.jetbrains.codeWithMe.model.RdPortForwardingModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rdserver.core.GuestProjectSession
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.concurrent.thread

// A guest's port-forwarding model: the ports the host forwards, and the guest's connections through them
class BackendPortForwardingModelHost(val session: GuestProjectSession) : LifetimedService() {
  val portForwardingModel = RdPortForwardingModel()

  // The guest's incoming signals are handled in order
  val scheduler = Executors.newSingleThreadExecutor { Thread(it, "port forwarding").apply { isDaemon = true } }
    .let { executor -> IScheduler { action -> executor.execute(action) } }

  init {
    // Given the service lifetime, so whatever the viewer sets up is bounded by this service.
    PortsViewer(this, PortForwardingManagerImpl.getInstance(session.project))(serviceLifetime)
  }

  companion object {
    val LOG = Logger.getInstance(BackendPortForwardingModelHost::class.java)

    // Carries a guest connection's bytes to the host's local port and back while the connection lives
    fun monitorConnection(lifetime: Lifetime, port: RdPort, connection: RdConnection, scheduler: IScheduler) {
      val socket = try {
        // Connects to the host's loopback address at the forwarded host port.
        Socket(InetAddress.getLoopbackAddress(), port.hostPort)
      }
      catch (e: IOException) {
        LOG.warn("Cannot connect to port ${port.hostPort}", e)
        // On a failed connect the warning is logged and the connection gets no handlers.
        return
      }
      // Closing the socket also makes a blocked read in the reader thread throw, which the loop
      // turns into -1 and exits.
      lifetime.onTermination(socket::close)
      // Writes go through the scheduler, so chunks reach the socket one at a time in arrival
      // order.
      connection.fromClient.advise(lifetime) { bytes -> scheduler.queue { socket.getOutputStream().run { write(bytes); flush() } } }
      thread(isDaemon = true, name = "port ${port.hostPort} connection ${connection.connectionId}") {
        // One 8192-byte buffer is reused for every read.
        val buffer = ByteArray(8192)
        val input = socket.getInputStream()
        while (true) {
          val read = try { input.read(buffer) } catch (e: IOException) { -1 }
          // A negative count means end of stream, or an error mapped to -1 above.
          if (read < 0) break
          // copyOf(read) sends a fresh array of exactly the bytes read; for example, 300 bytes
          // read gives a 300-byte array that later reads cannot overwrite.
          connection.toClient.fire(buffer.copyOf(read))
        }
      }
    }
  }
}
