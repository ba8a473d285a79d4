// Stand-in for the host IDE's system info: the operating system it runs on.
package com.intellij.openapi.util

object SystemInfo {
  val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows")
}
