// Stand-in for the framework's TURN client: allocates a relayed address at the TURN server, which on loopback is the client's own socket.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.parseAddress
import com.jetbrains.rd.platform.codeWithMe.network.turn.data.AllocationInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress

class TurnDatagramSocketWrapper(lifetime: Lifetime) : DatagramSocketWrapper(lifetime)

class TurnClient(lifetime: Lifetime, private val server: InetSocketAddress, private val username: String, private val password: String) {
  val socket = TurnDatagramSocketWrapper(lifetime)

  fun checkAndAllocate(mappedAddress: InetSocketAddress): AllocationInfo =
    AllocationInfo(parseAddress(socket.ask(server, "ALLOCATE $username $password") ?: throw IOException("No answer from $server")))

  fun closeChannel(peer: InetSocketAddress) {}
}
