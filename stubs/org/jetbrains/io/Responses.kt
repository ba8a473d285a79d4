// Stand-in for the host IDE's response helpers: write a response to the channel and close it.
package org.jetbrains.io

import io.netty.channel.Channel
import io.netty.channel.ChannelFutureListener
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.HttpResponse
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpUtil
import io.netty.handler.codec.http.HttpVersion

fun HttpResponse.send(channel: Channel, request: HttpRequest?) {
  if (this is DefaultFullHttpResponse) HttpUtil.setContentLength(this, content().readableBytes().toLong())
  // Always closes the channel and ignores the request, unlike the IDE's helper, which keeps
  // keep-alive connections open.
  channel.writeAndFlush(this).addListener(ChannelFutureListener.CLOSE)
}

fun HttpResponseStatus.send(channel: Channel, request: HttpRequest?) = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, this).send(channel, request)
