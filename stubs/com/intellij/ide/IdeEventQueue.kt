// Stand-in for the host IDE's event queue: flushing waits for the UI thread's pending work.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CountDownLatch

class IdeEventQueue private constructor() {
  fun flushQueue() {
    val app = ApplicationManager.getApplication()
    if (Thread.currentThread().name == "UI thread") return
    CountDownLatch(1).also { latch -> app.invokeLater({ latch.countDown() }) }.await()
  }

  companion object {
    private val instance = IdeEventQueue()

    fun getInstance() = instance
  }
}
