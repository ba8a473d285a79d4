// Stand-in for the framework's id holder, a project service: one id for each object, the same each time it is asked.
package com.jetbrains.rd.platform.codeWithMe

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ThreadSafeIdHolder {
  private val ids = ConcurrentHashMap<Any, Int>()
  private val next = AtomicInteger()

  fun getId(value: Any): Int = ids.computeIfAbsent(value) { next.incrementAndGet() }
}
