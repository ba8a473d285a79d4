// Stand-in for the host IDE's disposer: disposing an object ends the lifetimes made for it.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.WeakHashMap

object Disposer {
  private val lifetimes = WeakHashMap<Disposable, LifetimeDefinition>()

  @Synchronized
  fun lifetimeOf(disposable: Disposable): LifetimeDefinition = lifetimes.getOrPut(disposable) { LifetimeDefinition() }

  // The child is disposed with its parent
  fun register(parent: Disposable, child: Disposable) = lifetimeOf(parent).onTermination { dispose(child) }

  fun dispose(disposable: Disposable) {
    // The parent is disposed before its children, unlike the host, which disposes children first.
    disposable.dispose()
    synchronized(this) { lifetimes.remove(disposable) }?.terminate()
  }
}
