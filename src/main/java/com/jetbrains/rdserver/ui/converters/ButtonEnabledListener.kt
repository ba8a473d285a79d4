/*
 * Applies an enabled flag to a Swing button and runs the track options' before and after callbacks
 * around the change. Call sites are linked on first use and cached in a shared atomic array: cell
 * 1 holds the bootstrap handle the others are built from, cell 0 yields the table whose nullness
 * decides whether callbacks run, and cells 2 to 9 build the exceptions thrown when a step fails.
 * The first result stored in a cell, a link or a LinkageError, is the one every later call sees.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.rd.ide.model.RdModelBootstrap
import java.awt.Component
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.JButton

// Lazily linked call sites; each cell keeps either the linked value or the linkage error.
private class Linkage(val value: Any?, val error: LinkageError?) {
    /**
     * A cell that failed to link rethrows the same stored error on each access instead of
     * retrying.
     */
    fun get(): Any? { if (error != null) throw error; return value }
    companion object {
        val cells = AtomicReferenceArray<Linkage?>(10)
        fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
            // Only the first store into an empty cell takes effect; a thread that lost the race
            // returns the winner's entry, so all callers share one result.
            cells.compareAndSet(cell, null, Linkage(value, error))
            return cells.get(cell)!!
        }
        /**
         * Always throws; the declared return type only lets callers write throw Linkage.pass(...).
         */
        fun pass(thrown: Throwable): RuntimeException = throw thrown
        /**
         * arguments[2] is the requested MethodType, and a site whose target type differs is
         * rejected. Errors pass through unchanged, and any other throwable becomes a
         * BootstrapMethodError, which callers catch as a LinkageError and cache.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any = try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) throw ClassCastException()
            if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
            made
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? = try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                throw BootstrapMethodError()
            }
            MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) { throw error } catch (thrown: Throwable) { throw BootstrapMethodError(thrown) }
        /**
         * An existing LinkageError cause is returned as is; otherwise access, method and field
         * failures map to their own subclasses, and anything else becomes
         * IncompatibleClassChangeError, chained to the original cause or the exception itself.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) return cause
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
            if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
            if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
            error.initCause(thrown.cause ?: thrown)
            return error
        }
    }
}

private fun stringTable(p0: Long, p1: Long): Array<String>? {
    var linked = Linkage.cells.get(0)
    if (linked == null) {
        linked = try {
            Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ü", MethodType.methodType(Array<String>::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)), null)
        } catch (error: LinkageError) {
            Linkage.keep(0, null, error)
        }
    }
    // Any failure, including a cached link error, yields an empty array rather than null, so a
    // null table can only come from the linked target itself.
    try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
    } catch (thrown: Throwable) {
        return emptyArray()
    }
}

private fun bootstrapHandle(): MethodHandle {
    var linked = Linkage.cells.get(1)
    if (linked == null) {
        linked = try {
            // Every other cell is linked through this handle, so a failure here is cached in cell
            // 1 and then stored again in each cell that tries to link.
            Linkage.keep(1, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "a", MethodType.methodType(CallSite::class.java, MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)), null)
        } catch (error: ReflectiveOperationException) {
            Linkage.keep(1, null, Linkage.failure(error))
        } catch (error: LinkageError) {
            Linkage.keep(1, null, error)
        }
    }
    return linked.get() as MethodHandle
}

// Links the exception call site kept in the given cell and passes the exception through it.
private fun exceptionSite(cell: Int, p0: Any?, p1: Long, p2: Long): RuntimeException {
    var linked = Linkage.cells.get(cell)
    if (linked == null) {
        linked = try {
            Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "ü", MethodType.methodType(RuntimeException::class.java, Any::class.java, Long::class.javaPrimitiveType!!, Long::class.javaPrimitiveType!!)), null)
        } catch (error: LinkageError) {
            Linkage.keep(cell, null, error)
        }
    }
    // Whatever the target throws is rethrown untouched; on success the built exception is returned
    // for the caller to throw.
    try {
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as RuntimeException
    } catch (thrown: Throwable) {
        throw Linkage.pass(thrown)
    }
}

/**
 * Each helper binds exceptionSite to its own cell, so the eight failure exceptions are linked and
 * cached independently.
 */
private fun beforeModelChangeReadFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(2, p0, p1, p2)

private fun beforeModelChangeCallFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(3, p0, p1, p2)

private fun providerReadFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(4, p0, p1, p2)

private fun providerCallFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(5, p0, p1, p2)

private fun componentCheckFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(6, p0, p1, p2)

private fun buttonCastFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(7, p0, p1, p2)

private fun afterModelChangeReadFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(8, p0, p1, p2)

private fun afterModelChangeCallFailure(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(9, p0, p1, p2)

internal class ButtonEnabledListener(
  private val trackOptions: TrackOptions,
  private val component: JButton
) : (Boolean) -> Unit {

  override fun invoke(enabled: Boolean) {
    // The table's contents are never read below; only whether it is null matters.
    val table = stringTable(-8185355704532906014, 128667417283311)

    // The read-failure exception is itself a RuntimeException, so the outer handler catches it and
    // throws the call-failure exception in its place.
    val beforeModelChange = try {
      try {
        trackOptions.beforeModelChange
      } catch (e: RuntimeException) {
        throw beforeModelChangeReadFailure(e, -8095149640022938368, 128667417283311)
      }
    } catch (e: RuntimeException) {
      throw beforeModelChangeCallFailure(e, -8095149640022938368, 128667417283311)
    }
    // Without a string table the callback itself is taken as the result.
    if (table == null) {
      beforeModelChange as Unit?
    } else {
      try {
        beforeModelChange?.invoke()
      } catch (e: RuntimeException) {
        throw beforeModelChangeCallFailure(e, -8095149640022938368, 128667417283311)
      }
    }

    val modelChangeComponentProvider = try {
      try {
        trackOptions.modelChangeComponentProvider
      } catch (e: RuntimeException) {
        throw providerReadFailure(e, -8095149640022938368, 128667417283311)
      }
    } catch (e: RuntimeException) {
      throw providerCallFailure(e, -8095149640022938368, 128667417283311)
    }
    // A null provider, or one that returns null, leaves component null, and the listener's own
    // button is used below.
    var component: Component? = if (table == null) {
      modelChangeComponentProvider as Component?
    } else {
      try {
        modelChangeComponentProvider?.invoke()
      } catch (e: RuntimeException) {
        throw providerCallFailure(e, -8095149640022938368, 128667417283311)
      }
    }
    // A component that is not a JButton is dropped; for example, a provider returning a JLabel
    // leaves the flag applied to this.component instead.
    try {
      if (component !is JButton) {
        component = null
      }
    } catch (e: RuntimeException) {
      throw componentCheckFailure(e, -8095149640022938368, 128667417283311)
    }
    val button = try {
      component as JButton?
    } catch (e: RuntimeException) {
      throw buttonCastFailure(e, -8095149640022938368, 128667417283311)
    } ?: this.component

    // setEnabled runs in the same guarded block that reads afterModelChange, so its exceptions are
    // reported through the after-change sites.
    val afterModelChange = try {
      try {
        button.isEnabled = enabled
        trackOptions.afterModelChange
      } catch (e: RuntimeException) {
        throw afterModelChangeReadFailure(e, -8095149640022938368, 128667417283311)
      }
    } catch (e: RuntimeException) {
      throw afterModelChangeCallFailure(e, -8095149640022938368, 128667417283311)
    }
    // This runs only after the button's enabled state has been set.
    if (table == null) {
      afterModelChange as Unit?
    } else {
      try {
        afterModelChange?.invoke()
      } catch (e: RuntimeException) {
        throw afterModelChangeCallFailure(e, -8095149640022938368, 128667417283311)
      }
    }
  }
}
