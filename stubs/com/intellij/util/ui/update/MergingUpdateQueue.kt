// Stand-in for the host IDE's merging queue: updates queued within the time span run once, the last of each identity.
package com.intellij.util.ui.update

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class Update(private val identity: Any) : Runnable {
  override fun equals(other: Any?) = other is Update && other.identity == identity

  override fun hashCode() = identity.hashCode()
}

/**
 * isActive is ignored and updates run on a daemon thread, whereas the IDE's queue runs them on the
 * UI thread.
 */
class MergingUpdateQueue(name: String, private val mergingTimeSpan: Int, isActive: Boolean, modalityStateComponent: Any?, parent: Any? = null) {
  private val pending = LinkedHashSet<Update>()

  @Synchronized
  fun queue(update: Update) {
    if (pending.isEmpty()) timer.schedule(::flush, mergingTimeSpan.toLong(), TimeUnit.MILLISECONDS)
    pending.remove(update)
    pending.add(update)
  }

  private fun flush() = synchronized(this) { pending.toList().also { pending.clear() } }.forEach { it.run() }

  companion object {
    val ANY_COMPONENT = Any()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "merging queue").apply { isDaemon = true } }
  }
}
