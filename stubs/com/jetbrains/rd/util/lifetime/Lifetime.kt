// Stand-in for the framework's lifetime: the scope that work runs in; terminating it runs its actions, latest first. Eternal never ends.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive = true
    private set

  fun onTermination(action: () -> Unit) {
    synchronized(actions) {
      if (isAlive) return actions.plusAssign(action)
    }
    action()
  }

  /**
   * Runs the action at once on an ended lifetime; rd's onTerminationIfAlive skips it and returns
   * false.
   */
  fun onTerminationIfAlive(action: () -> Unit) = onTermination(action)

  // Runs the opening now and the closing when the lifetime ends
  fun bracket(opening: () -> Unit, closing: () -> Unit) {
    opening()
    onTermination(closing)
  }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested -> onTermination { nested.terminate() } }

  protected fun terminateActions() {
    val toRun = synchronized(actions) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    @JvmField
    val Eternal = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime
    get() = this

  fun terminate() = terminateActions()
}

val Lifetime.isNotAlive: Boolean
  get() = !isAlive

// Each next() ends the lifetime handed out before
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null

  @Synchronized
  fun next(): LifetimeDefinition {
    current?.terminate()
    return parent.createNested().also { current = it }
  }
}

val Lifetime.isAlive: Boolean
  get() = isAlive

// Ends when either ends
fun Lifetime.intersect(other: Lifetime): Lifetime = createNested().also { other.onTermination(it::terminate) }
