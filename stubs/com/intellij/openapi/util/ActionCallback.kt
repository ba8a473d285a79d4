// Stand-in for the host IDE's action callback: done or rejected once.
package com.intellij.openapi.util

class ActionCallback {
  @Volatile
  private var state = 0

  val isProcessed: Boolean
    get() = state != 0
  val isDone: Boolean
    get() = state == 1

  fun setDone() = apply { if (state == 0) state = 1 }

  fun setRejected() = apply { if (state == 0) state = 2 }

  companion object {
    @JvmField
    val DONE = ActionCallback().setDone()

    @JvmField
    val REJECTED = ActionCallback().setRejected()
  }
}
