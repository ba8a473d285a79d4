// Stand-in for the framework's UDP sockets and STUN client: a loopback socket, and the mapped address a STUN server answers in text.
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

interface IDatagramSocketWrapper {
  val socket: DatagramSocket
}

open class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  override val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).also { lifetime.onTermination(it::close) }

  // Sends a line and waits a second for the answer
  fun ask(to: InetSocketAddress, line: String): String? {
    socket.send(DatagramPacket(line.toByteArray(), line.length, to))
    val answer = DatagramPacket(ByteArray(512), 512)
    socket.soTimeout = 1000
    return try {
      socket.receive(answer)
      String(answer.data, 0, answer.length)
    }
    catch (e: SocketTimeoutException) {
      null
    }
    finally {
      socket.soTimeout = 0
    }
  }
}

fun parseAddress(text: String): InetSocketAddress = InetSocketAddress(text.substringBeforeLast(':'), text.substringAfterLast(':').toInt())

object CwmStunUtil {
  fun filterSimpleStunServers(servers: List<String>): List<StunTurnUrl> = servers.mapNotNull { StunTurnUrl.tryParse(it) }.filter { it.scheme == "stun" }

  fun getMappedAddress(wrapper: DatagramSocketWrapper, server: StunTurnUrl): InetSocketAddress? =
    wrapper.ask(InetSocketAddress(server.host, server.portNotNull), "BINDING")?.let(::parseAddress)
}
