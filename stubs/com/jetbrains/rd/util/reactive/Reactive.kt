// Stand-in for the framework's reactive primitives: signals, properties and viewable maps that call back their subscribers.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

open class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }

  fun fire(value: T) = handlers.forEach { it(value) }
}

fun Signal<Unit>.fire() = fire(Unit)

// A property calls a new subscriber with its value at once, then with each change
interface IPropertyView<T> : ISource<T> {
  val value: T

  // Each value gets a lifetime that ends when the value changes
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    val values = SequentialLifetimes(lifetime)
    advise(lifetime) { handler(values.next(), it) }
  }
}

class Property<T>(initial: T) : IPropertyView<T> {
  private val changes = Signal<T>()

  override var value: T = initial
    set(value) {
      if (field == value) return
      field = value
      changes.fire(value)
    }

  fun set(value: T) {
    this.value = value
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    changes.advise(lifetime, handler)
    handler(value)
  }
}

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> = object : IPropertyView<R> {
  override val value: R get() = transform(this@map.value)

  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) = this@map.advise(lifetime) { handler(transform(it)) }
}

interface IViewableMap<K : Any, V : Any> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key)
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key)
  }
}

// A new subscriber first sees an Add for each entry
class ViewableMap<K : Any, V : Any>(private val map: MutableMap<K, V> = LinkedHashMap()) : IViewableMap<K, V>, Map<K, V> by map {
  private val changes = Signal<IViewableMap.Event<K, V>>()

  /**
   * Replacing a key fires Remove and then Add here, while rd's ViewableMap fires one Update event
   * that carries the old and new values.
   */
  @Synchronized
  operator fun set(key: K, value: V) {
    map.remove(key)?.let { changes.fire(IViewableMap.Event.Remove(key, it)) }
    map[key] = value
    changes.fire(IViewableMap.Event.Add(key, value))
  }

  @Synchronized
  fun remove(key: K): V? = map.remove(key)?.also { changes.fire(IViewableMap.Event.Remove(key, it)) }

  @Synchronized
  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    if (!lifetime.isAlive) return
    map.forEach { (key, value) -> handler(IViewableMap.Event.Add(key, value)) }
    changes.advise(lifetime, handler)
  }

  // Each entry gets a lifetime that ends when it is removed or replaced
  fun view(lifetime: Lifetime, handler: (Lifetime, Map.Entry<K, V>) -> Unit) {
    val entries = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { event ->
      when (event) {
        is IViewableMap.Event.Add -> handler(lifetime.createNested().also { entries[event.key] = it }, java.util.AbstractMap.SimpleEntry(event.key, event.newValue))
        is IViewableMap.Event.Remove -> entries.remove(event.key)?.terminate()
      }
    }
  }
}

// A property that may have no value yet; subscribers hear each value set
class OptProperty<T : Any> : ISource<T> {
  private val changes = Signal<T>()

  @Volatile
  var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
    changes.fire(value)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    changes.advise(lifetime, handler)
    valueOrNull?.let(handler)
  }
}

// Runs the actions queued on it
fun interface IScheduler {
  /**
   * Only queue is declared here, while rd's IScheduler also has members such as isActive and
   * flush.
   */
  fun queue(action: () -> Unit)
}

interface IViewableList<T : Any> : List<T>, ISource<IViewableList.Event<T>> {
  sealed class Event<T>(val index: Int) {
    class Add<T>(index: Int, val newValue: T) : Event<T>(index)
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index)
  }
}

class ViewableList<T : Any>(private val list: MutableList<T> = ArrayList()) : IViewableList<T>, List<T> by list {
  private val changes = Signal<IViewableList.Event<T>>()

  @Synchronized
  fun add(element: T) {
    list += element
    changes.fire(IViewableList.Event.Add(list.size - 1, element))
  }

  /**
   * add and remove return nothing here, while rd's ViewableList, being a MutableList, returns
   * whether the list changed.
   */
  @Synchronized
  fun remove(element: T) {
    val index = list.indexOf(element)
    if (index >= 0) changes.fire(IViewableList.Event.Remove(index, list.removeAt(index)))
  }

  /**
   * A new subscriber here hears only later changes, while rd's ViewableList first sends it an Add
   * for each element already in the list.
   */
  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) = changes.advise(lifetime, handler)
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) = advise(lifetime) { if (it != null) handler(it) }

// Handles the list's changes until the handler answers true
fun <T : Any> IViewableList<T>.adviseUntil(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Boolean) {
  val nested = lifetime.createNested()
  advise(nested) { if (handler(it)) nested.terminate() }
}
