// Stand-in for the host IDE's logging: each logger writes through java.util.logging under its category.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun error(t: Throwable) {
    delegate.log(Level.SEVERE, t.toString(), t)
  }

  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  fun info(message: String) = delegate.info(message)

  fun debug(message: String) = delegate.fine(message)

  fun warn(message: String, t: Throwable? = null) = delegate.log(Level.WARNING, message, t)

  val isTraceEnabled: Boolean
    get() = delegate.isLoggable(Level.FINEST)

  fun trace(message: String) = delegate.finest(message)

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
