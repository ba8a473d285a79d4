package com.jetbrains.rdserver.portForwarding.utils

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.portForwarding.notifications.notifyLsofUnavailable
import kotlinx.coroutines.channels.Channel
import java.util.concurrent.atomic.AtomicBoolean

// Watches which ports the host's processes listen on, scanning with lsof with a growing back-off
class UnixPortForwardingProcessWatcher(private val project: Project) {
  /**
   * Equality covers port, command and pid, so a process restarted with a new pid counts as a
   * change.
   */
  data class ListeningPort(val port: Int, val command: String, val pid: Int)

  // The ports listened on, as of the last scan
  val listeningPorts = Property<Set<ListeningPort>>(emptySet())

  // A message here makes the next scan come at once
  val resetCounterChannel = Channel<Unit>(Channel.CONFLATED)

  /**
   * Written by the watch loop but readable from any thread.
   */
  @Volatile
  var currentBackoff = MIN_BACKOFF_MS
    private set

  /**
   * Makes the lsof notification show at most once per watcher.
   */
  private val lsofNotified = AtomicBoolean()

  init {
    // The loop starts as soon as the watcher is built and is bound to the project's lifetime.
    project.lifetime.launchLongBackground { PortWatchLoop(this@UnixPortForwardingProcessWatcher, project.lifetime).run() }
  }

  fun notifyLsofUnavailableIfNeeded() {
    if (lsofNotified.compareAndSet(false, true)) notifyLsofUnavailable(project)
  }

  // Lines of `lsof -F pcn`: p<pid>, c<command>, then n<address>:<port> for each listening socket
  fun scanPortsOnce(): Set<ListeningPort> {
    // -n and -P keep addresses and ports numeric, so the text after the last colon parses as a
    // port.
    val process = ProcessBuilder("lsof", "-nP", "-iTCP", "-sTCP:LISTEN", "-F", "pcn").start()
    val ports = mutableSetOf<ListeningPort>()
    var pid = 0
    // pid and command carry over from the latest p and c lines to every n line after them.
    var command = ""
    process.inputStream.bufferedReader().forEachLine { line ->
      when (line.firstOrNull()) {
        'p' -> pid = line.drop(1).toInt()
        'c' -> command = line.drop(1)
        'n' -> line.substringAfterLast(':').toIntOrNull()?.let { ports += ListeningPort(it, command, pid) }
      }
    }
    process.waitFor()
    return ports
  }

  // A change scans again soon; no change backs off further
  fun updateState(listeners: Set<ListeningPort>) {
    // Unchanged results give 1000, 2000, 4000, 8000, then 16000 and stay there. Any change goes
    // back to 1000.
    currentBackoff = if (listeners == listeningPorts.value) (currentBackoff * 2).coerceAtMost(MAX_BACKOFF_MS) else MIN_BACKOFF_MS
    listeningPorts.set(listeners)
  }

  companion object {
    val logger = Logger.getInstance(UnixPortForwardingProcessWatcher::class.java)
    private const val MIN_BACKOFF_MS = 1000L
    private const val MAX_BACKOFF_MS = 16000L
  }
}
