/*
 * Reports whether running `lsof -v` exits with 0; a failure to start it counts as false, and the
 * call blocks until the process ends.
 */
package com.jetbrains.rdserver.portForwarding.utils

object PortInfoUtil {
  fun isLsofAvailable(): Boolean = runCatching { ProcessBuilder("lsof", "-v").redirectErrorStream(true).start().waitFor() == 0 }.getOrDefault(false)
}
