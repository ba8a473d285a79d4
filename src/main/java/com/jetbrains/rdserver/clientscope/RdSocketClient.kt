/*
 * Keeps a lobby web socket open. connect builds it and starts pinging, the listener's tasks below
 * publish or clear the socket and record texts, and retry schedules the next attempt with a
 * growing delay. All timing runs on one shared daemon thread.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

// A client of the lobby's web socket: pings to keep it alive, and reconnects after an error
class RdSocketClient(val uri: URI) {
    @Volatile
    var socket: WebSocket? = null

    // The texts that the lobby sent, in order
    val received = CopyOnWriteArrayList<String>()

    /**
     * Each attempt gets its own lifetime and pong counter, both handed to the listener; the ping
     * loop stops when that lifetime ends.
     */
    fun connect(attempt: Int) {
        val lifetime = LifetimeDefinition()
        val pongCount = Ref.IntRef()
        // A failed build goes to retry with this attempt's number.
        HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(uri, RdWebSocketListener(this, pongCount, lifetime, attempt))
            .whenComplete { _, error -> if (error != null) retry(attempt) }
        // A socket that misses too many pongs in a row is given up
        val pings = timer.scheduleAtFixedRate({
            // Ticks do nothing while no socket is open.
            val socket = socket ?: return@scheduleAtFixedRate
            // The count is read before it is raised: ticks at 5, 10 and 15 s ping, and the tick at
            // 20 s aborts unless the count was lowered meanwhile.
            if (pongCount.element++ >= MAX_MISSED_PONGS) socket.abort() else socket.sendPing(ByteBuffer.allocate(0))
        }, PING_PERIOD_MS, PING_PERIOD_MS, TimeUnit.MILLISECONDS)
        lifetime.onTermination { pings.cancel(false) }
    }

    fun retry(attempt: Int) {
        // Attempt 0 waits 1000 ms, and attempt 4 waits 5000 ms before connect(5); attempt 5
        // schedules nothing.
        if (attempt < MAX_ATTEMPTS) timer.schedule({ connect(attempt + 1) }, RETRY_DELAY_MS * (attempt + 1), TimeUnit.MILLISECONDS)
    }

    companion object {
        private const val PING_PERIOD_MS = 5000L
        private const val MAX_MISSED_PONGS = 3
        private const val MAX_ATTEMPTS = 5
        private const val RETRY_DELAY_MS = 1000L
        internal val LOG = Logger.getInstance(RdSocketClient::class.java)
        private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "lobby socket").apply { isDaemon = true } }
    }
}

internal class OpenTask(private val listener: RdWebSocketListener, private val webSocket: WebSocket) : Runnable {
    override fun run() {
        // Publishing the socket lets the ping loop start.
        listener.client.socket = webSocket
        RdSocketClient.LOG.info("Connected to ${listener.client.uri}")
    }
}

internal class LogTextTask(private val listener: RdWebSocketListener, private val text: String) : Runnable {
    override fun run() {
        listener.client.received += text
        RdSocketClient.LOG.info("Lobby: $text")
    }
}

internal class CloseTask(private val listener: RdWebSocketListener, private val statusCode: Int, private val reason: String) : Runnable {
    override fun run() {
        listener.client.socket = null
        RdSocketClient.LOG.info("Disconnected from ${listener.client.uri}: $statusCode $reason")
    }
}
