// Stand-in for the framework's guest wire: one connection of a guest over a stream transport, and how binding it ended.
package com.jetbrains.rd.platform.codeWithMe.protocol

import java.io.Closeable
import java.net.Socket

interface ICodeWithMeWire {
  val id: String
  val streamTransport: Closeable

  fun close()
}

class CodeWithMeWire(override val id: String, override val streamTransport: Closeable) : ICodeWithMeWire {
  override fun close() = streamTransport.close()
}

class SocketStreamTransport(val socket: Socket) : Closeable by socket

enum class WireConnectStatus { BindingResult, Failure }
