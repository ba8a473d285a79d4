// Stand-in for the framework's lifetimed service: its lifetime ends when the host disposes it.
package com.jetbrains.rd.platform.util.idea

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

abstract class LifetimedService : Disposable {
  val serviceLifetime: LifetimeDefinition
    get() = Disposer.lifetimeOf(this)

  override fun dispose() {}
}
