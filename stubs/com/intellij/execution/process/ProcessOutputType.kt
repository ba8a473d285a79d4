// Stand-in for the host IDE's process output types.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessOutputType private constructor(name: String) : Key<Any>(name) {
  companion object {
    val STDOUT = ProcessOutputType("stdout")
    val STDERR = ProcessOutputType("stderr")

    /**
     * Only the STDOUT key itself counts, while the platform also counts output types based on
     * stdout.
     */
    fun isStdout(key: Key<*>) = key == STDOUT
  }
}
