// Stand-in for the framework's UI-model traversal.
package com.jetbrains.rd.ui.bedsl.extensions

import com.jetbrains.ide.model.uiautomation.BeControl

fun <T : BeControl> BeControl.descendantsOfType(type: Class<T>): Sequence<T> =
  children.asSequence().flatMap { sequenceOf(it) + it.descendantsOfType(BeControl::class.java) }.filterIsInstance(type)

// Applies to the descendants there are now
fun <T : BeControl> BeControl.applyToLiveDescendantsOfType(type: Class<T>, lifetime: com.jetbrains.rd.util.lifetime.Lifetime, action: (T) -> Unit) =
  descendantsOfType(type).forEach(action)
