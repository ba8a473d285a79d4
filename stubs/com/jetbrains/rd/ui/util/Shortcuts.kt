// Stand-in for the framework's shortcut text: how a shortcut set reads on the client.
package com.jetbrains.rd.ui.util

import com.intellij.openapi.actionSystem.ShortcutSet

fun ShortcutSet.getStringPresentation(): String = shortcuts.joinToString(",")

val ShortcutSet.stringPresentation: String
  @JvmName("stringPresentationOf") get() = getStringPresentation()
