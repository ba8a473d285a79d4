// Stand-in for the host IDE's usage-view texts: a key reads as itself.
package com.intellij.usageView

object UsageViewBundle {
  fun message(key: String): String = key
}
