// Stand-in for the lobby's web-socket server, on loopback (netty): greets each client with a text, answers pings,
// and can close its clients' sockets or break them.
package lobby

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler
import io.netty.util.concurrent.DefaultThreadFactory
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class LoopbackLobbySocket(private val greeting: String) : Closeable {
  private val group = NioEventLoopGroup(1, DefaultThreadFactory("lobby socket", true))
  private val clients = CopyOnWriteArrayList<Channel>()
  private val server = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 16), WebSocketServerProtocolHandler("/"), Greeter())
      }
    })
    .bind(InetAddress.getLoopbackAddress(), 0).sync().channel()

  val uri: URI
    get() = URI("ws://127.0.0.1:${(server.localAddress() as InetSocketAddress).port}/")

  fun closeClients() = clients.forEach { it.writeAndFlush(CloseWebSocketFrame(1000, "bye")) }

  // Sends each client a frame of a reserved opcode, a protocol error
  fun breakClients() = clients.forEach { it.writeAndFlush(Unpooled.wrappedBuffer(byteArrayOf(0x83.toByte(), 0))) }

  override fun close() {
    server.close()
    group.shutdownGracefully()
  }

  private inner class Greeter : ChannelInboundHandlerAdapter() {
    override fun userEventTriggered(context: ChannelHandlerContext, event: Any) {
      if (event is WebSocketServerProtocolHandler.HandshakeComplete) {
        clients += context.channel()
        context.writeAndFlush(TextWebSocketFrame(greeting))
      }
      else super.userEventTriggered(context, event)
    }
  }
}
