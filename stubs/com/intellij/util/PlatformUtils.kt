// Stand-in for the host IDE's platform checks: the product named by -Didea.platform.prefix.
package com.intellij.util

object PlatformUtils {
  private val prefix: String
    get() = System.getProperty("idea.platform.prefix", "idea")

  fun isCLion() = prefix == "CLion"

  fun isAppCode() = prefix == "AppCode"
}
