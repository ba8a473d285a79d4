// Stand-in for the framework's QUIC server: on a UDP socket, the first datagram of a peer ("name fingerprint") opens its connection.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Signal
import java.io.Closeable
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.SocketException
import kotlin.concurrent.thread

class QuicConnection(val remoteAddress: InetSocketAddress, val peerName: String, val peerFingerprint: String) : Closeable {
  val lifetime = LifetimeDefinition()

  override fun close() = lifetime.terminate()
}

class QuicStreamTransport(val connection: QuicConnection) : Closeable by connection

class QuicServer(lifetime: Lifetime, wrapper: IDatagramSocketWrapper) {
  private val connections = HashMap<InetSocketAddress, QuicConnection>()

  // Datagrams are read once the first subscriber is there
  val acceptSignal: Signal<QuicConnection> = object : Signal<QuicConnection>() {
    override fun advise(lifetime: Lifetime, handler: (QuicConnection) -> Unit) {
      super.advise(lifetime, handler)
      receiver.value
    }
  }

  private val receiver: Lazy<Thread> = lazy {
    thread(isDaemon = true) {
      val packet = DatagramPacket(ByteArray(512), 512)
      while (lifetime.isAlive) {
        try {
          wrapper.socket.receive(packet)
        }
        catch (e: SocketException) {
          break
        }
        val peer = packet.socketAddress as InetSocketAddress
        val hello = String(packet.data, 0, packet.length).split(' ')
        if (hello.size == 2 && connections[peer]?.lifetime?.isAlive != true) {
          val connection = QuicConnection(peer, hello[0], hello[1])
          connections[peer] = connection
          lifetime.onTermination(connection::close)
          acceptSignal.fire(connection)
        }
      }
    }
  }
}

class StunTurnUrl(val scheme: String, val host: String, private val port: Int?) {
  val portNotNull: Int
    get() = port ?: 3478

  companion object {
    private val pattern = Regex("(stun|turn)s?:([^:?]+)(?::(\\d+))?.*")

    fun tryParse(url: String): StunTurnUrl? =
      pattern.matchEntire(url)?.destructured?.let { (scheme, host, port) -> StunTurnUrl(scheme, host, port.toIntOrNull()) }
  }
}
