// Stand-in for the host IDE's bridge from disposables to lifetimes.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun Disposable.createLifetime(): Lifetime = Disposer.lifetimeOf(this)

fun Disposable.defineNestedLifetime(): LifetimeDefinition = Disposer.lifetimeOf(this).createNested()

fun Lifetime.createNestedDisposable(): Disposable = Disposable {}.also { disposable -> onTermination { Disposer.dispose(disposable) } }
