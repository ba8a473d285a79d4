// Stand-in for the framework's spin wait: polls a condition until it holds or the time runs out.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime

object SpinWait {
  /**
   * The lifetime is ignored here; rd's spinUntil also gives up once it ends.
   */
  fun spinUntil(lifetime: Lifetime, timeoutMs: Long, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
      if (System.currentTimeMillis() >= deadline) return false
      Thread.onSpinWait()
    }
    return true
  }
}
