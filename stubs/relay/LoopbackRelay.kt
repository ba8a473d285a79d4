// Stand-in for the relay, STUN and TURN servers, on loopback: HTTP hands out a session, UDP answers bindings and allocations.
package relay

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LoopbackRelay : Closeable {
  private val loopback = InetAddress.getLoopbackAddress()
  private val udp = DatagramSocket(InetSocketAddress(loopback, 0))
  private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
  private val password = UUID.randomUUID().toString()

  // The relayed addresses the TURN side handed out
  val allocations = CopyOnWriteArrayList<InetSocketAddress>()

  val url: String
    get() = "http://${loopback.hostAddress}:${http.address.port}/session"

  init {
    val stun = "${loopback.hostAddress}:${udp.localPort}"
    http.createContext("/session") { exchange ->
      val session = UUID.randomUUID()
      val body = """
        sessionId=$session
        link=tcp://$stun/$session
        turnServerUrl=turn:$stun
        turnServerUsername=host
        turnServerPassword=$password
        servers=stun:$stun,turn:$stun
      """.trimIndent().toByteArray()
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    http.start()
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(512), 512)
      while (true) {
        try {
          udp.receive(packet)
        }
        catch (e: SocketException) {
          break
        }
        val sender = packet.socketAddress as InetSocketAddress
        // Requests are plain text here, unlike STUN and TURN, whose messages are binary; an
        // allocation also answers with the sender's own address, where TURN hands out a relayed
        // address on the server.
        val request = String(packet.data, 0, packet.length)
        val allocation = request == "ALLOCATE host $password"
        if (!allocation && request != "BINDING") continue
        val answer = "${sender.hostString}:${sender.port}".toByteArray()
        udp.send(DatagramPacket(answer, answer.size, sender))
        if (allocation) allocations += sender
      }
    }
  }

  override fun close() {
    http.stop(0)
    udp.close()
  }
}
