// Stand-in for the host IDE's built-in HTTP server: netty on loopback (port from -Drdserver.builtin.port, else free), handing each
// request to the first handler that supports it; a forbidden origin gets 403, a request no handler takes 404.
package org.jetbrains.ide

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpServerCodec
import io.netty.handler.codec.http.QueryStringDecoder
import io.netty.util.concurrent.DefaultThreadFactory
import org.jetbrains.io.send
import java.net.InetAddress
import java.net.InetSocketAddress

class BuiltInServer(handlerClasses: List<String>) {
  private val handlers = handlerClasses.map { Class.forName(it).getConstructor().newInstance() as HttpRequestHandler }
  private val group = NioEventLoopGroup(1, DefaultThreadFactory("built-in server", true))
  private val channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
    .childHandler(object : ChannelInitializer<SocketChannel>() {
      override fun initChannel(channel: SocketChannel) {
        channel.pipeline().addLast(HttpServerCodec(), HttpObjectAggregator(1 shl 20), Dispatcher())
      }
    })
    .bind(InetAddress.getLoopbackAddress(), Integer.getInteger("rdserver.builtin.port", 0)).sync().channel()

  val port: Int
    get() = (channel.localAddress() as InetSocketAddress).port

  private inner class Dispatcher : SimpleChannelInboundHandler<FullHttpRequest>() {
    override fun channelRead0(context: ChannelHandlerContext, request: FullHttpRequest) {
      val handler = handlers.find { it.isSupported(request) }
      when {
        handler == null -> HttpResponseStatus.NOT_FOUND.send(context.channel(), request)
        handler.isOriginAllowed(request) == HttpRequestHandler.OriginCheckResult.FORBID ->
          HttpResponseStatus.FORBIDDEN.send(context.channel(), request)
        !handler.process(QueryStringDecoder(request.uri()), request, context) -> HttpResponseStatus.NOT_FOUND.send(context.channel(), request)
      }
    }
  }
}
