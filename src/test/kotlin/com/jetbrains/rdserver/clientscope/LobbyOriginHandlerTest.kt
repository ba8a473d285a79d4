/*
 * Tests the lobby request handler both through the application's built-in HTTP server and by
 * calling it directly on a Netty EmbeddedChannel. A JDK HttpServer on an ephemeral loopback port
 * serves whatever text is in configuration at every path, so a test can change the lobby's answer
 * between calls. The first test sends real HTTP requests and checks status codes for a PUT and for
 * POSTs with several Origin headers. The second feeds POST bodies holding candidate lobby URLs and
 * checks which ones the handler accepts.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.openapi.application.Application
import com.sun.net.httpserver.HttpServer
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.http.DefaultFullHttpRequest
import io.netty.handler.codec.http.FullHttpResponse
import io.netty.handler.codec.http.HttpMethod
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class LobbyOriginHandlerTest {
  // The lobby, serving a configuration at its root
  private val lobby = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
    // Passing length 0 to sendResponseHeaders makes the JDK server use chunked encoding, so the
    // body may be any length.
    createContext("/") { exchange ->
      exchange.sendResponseHeaders(200, 0)
      exchange.responseBody.use { it.write(configuration.toByteArray()) }
    }
    start()
  }
  private val lobbyUrl = "http://127.0.0.1:${lobby.address.port}"
  /**
   * configuration is only read when a request arrives, so an assignment in a test takes effect on
   * the next fetch.
   */
  private var configuration = ""

  @AfterEach
  fun stop() {
    lobby.stop(0)
    System.clearProperty("rdserver.lobby.url")
  }

  private fun request(method: String, origin: String?): Int {
    // Each call boots the application again and takes the built-in server's port from it.
    val port = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0").builtInServer.port
    // The body is the lobby URL itself, the same shape the direct calls in the second test send.
    val builder = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/lobby")).method(method, HttpRequest.BodyPublishers.ofString(lobbyUrl))
    origin?.let { builder.header("Origin", it) }
    return HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
  }

  @Test
  fun `the built-in server hands lobby requests to the handler, which forbids origins of the hidden scheme`() {
    System.setProperty("rdserver.lobby.url", lobbyUrl)
    // PUT gets 404 even with the lobby's own origin. Every POST below gets 403: one with no
    // Origin, one from another loopback host, and one from the lobby origin itself.
    assertEquals(404, request("PUT", lobbyUrl))
    assertEquals(403, request("POST", null))
    assertEquals(403, request("POST", "http://127.0.0.2"))
    assertEquals(403, request("POST", lobbyUrl))
  }

  @Test
  fun `a configuration URL of the lobby is trusted when its download URLs are valid`() {
    System.setProperty("rdserver.lobby.url", lobbyUrl)
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val channel = EmbeddedChannel()
    // The adapter is added only to obtain a ChannelHandlerContext. Responses written through it
    // appear as outbound messages on the embedded channel.
    val context = channel.pipeline().addLast("handler", ChannelInboundHandlerAdapter()).context("handler")
    fun process(url: String): Boolean {
      val request = DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST, "/", Unpooled.copiedBuffer(url, Charsets.UTF_8))
      return LobbyOriginHandler().process(QueryStringDecoder(request.uri()), request, context)
    }

    // Both download URLs are https, so the lobby root is accepted and an OK response is written.
    configuration = "clientDownloadUrl=https://127.0.0.1/client.tar.gz\njreDownloadUrl=https://127.0.0.1/jre.tar.gz"
    assertTrue(process(lobbyUrl))
    assertEquals(HttpResponseStatus.OK, channel.readOutbound<FullHttpResponse>().status())

    // A path after the lobby root, a different host on the same port, and a file: download URL
    // each make process return false.
    assertFalse(process("$lobbyUrl/configuration"))
    assertFalse(process("http://127.0.0.2:${lobby.address.port}"))
    configuration = "clientDownloadUrl=https://127.0.0.1/client.tar.gz\njreDownloadUrl=file:/jre"
    assertFalse(process(lobbyUrl))
  }
}
