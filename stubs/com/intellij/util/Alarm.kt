// Stand-in for the host IDE's alarm: runs a request after a delay.
package com.intellij.util

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class Alarm {
  fun addRequest(request: Runnable, delayMillis: Int) {
    timer.schedule(request, delayMillis.toLong(), TimeUnit.MILLISECONDS)
  }

  companion object {
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "Alarm").apply { isDaemon = true } }
  }
}
