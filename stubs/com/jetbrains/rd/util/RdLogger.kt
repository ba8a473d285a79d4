// Stand-in for the framework's logger: named, with lazily built messages.
package com.jetbrains.rd.util

class Logger(name: String) {
  val delegate: java.util.logging.Logger = java.util.logging.Logger.getLogger(name)
}

fun getLogger(name: String) = Logger(name)

inline fun Logger.info(message: () -> Any?) {
  if (delegate.isLoggable(java.util.logging.Level.INFO)) delegate.info(message().toString())
}
