// Stand-in for the framework's TURN allocation: the address relayed to the host.
package com.jetbrains.rd.platform.codeWithMe.network.turn.data

import java.net.InetSocketAddress

class AllocationInfo(val relayedAddress: InetSocketAddress)
