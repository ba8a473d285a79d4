// Stand-in for the host IDE's built-in HTTP server request handler: the server asks each handler in turn.
package org.jetbrains.ide

import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpRequest
import io.netty.handler.codec.http.QueryStringDecoder

abstract class HttpRequestHandler {
  enum class OriginCheckResult { ALLOW, FORBID }

  /**
   * Takes any method here; IntelliJ's default takes only GET and HEAD.
   */
  open fun isSupported(request: FullHttpRequest): Boolean = true

  open fun isOriginAllowed(request: HttpRequest): OriginCheckResult = OriginCheckResult.FORBID

  abstract fun process(urlDecoder: QueryStringDecoder, request: FullHttpRequest, context: ChannelHandlerContext): Boolean
}
