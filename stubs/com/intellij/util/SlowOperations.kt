// Stand-in for the host IDE's slow-operation guard: nothing is checked here.
package com.intellij.util

object SlowOperations {
  fun allowSlowOperations(activity: String): AutoCloseable = AutoCloseable {}
}
