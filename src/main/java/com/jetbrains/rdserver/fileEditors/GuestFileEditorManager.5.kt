package com.jetbrains.rdserver.fileEditors

import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles

// Private helpers that link a call site on first use, cache it by index and invoke it,
// returning either an int array or a Throwable.
class GuestFileEditorManager: LifetimedService(), ClientFileEditorManager {
  /**
   * Each helper below owns one slot in CallSiteLinkage.cells, and the slot is always the number in
   * the helper's name plus three. For example, linkIntArray16 uses 19 and linkThrowable52 uses 55.
   * Within a helper, the index in get and in both keep calls must be the same. Across helpers the
   * slots must stay distinct, or a site linked for one shape would be invoked with the other
   * shape.
   */
  private companion object {

    /**
     * Links slot 19 with intArrayMethodType on first use. It then calls the site with two longs
     * and returns the IntArray it yields.
     */
    @JvmStatic
    private fun linkIntArray16(methodReference: Long, arrayHandle: Long): IntArray {
      // Only a null cell leads to linking; a non-null cell is used as it stands.
      var linked = CallSiteLinkage.cells.get(19)
      // The null check and the link are not guarded together, so two threads that both see null
      // may each link, and both results go to keep under the same index.
      if (linked == null) {
        linked = try {
          // MethodHandles.lookup() is caller-sensitive, so access during linking is checked
          // against this companion. Moving the call into a shared helper would change the lookup
          // class.
          CallSiteLinkage.keep(19, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          // Only LinkageError is caught here, and it is handed to keep with a null site instead of
          // being thrown. Any other failure while linking propagates to the caller unchanged.
          CallSiteLinkage.keep(19, null, error)
        }
      }
      try {
        // invokeExact needs the call's types to match the target exactly: two primitive longs in
        // and IntArray out, with the return type set by the cast. Making a parameter Long? or Int,
        // or dropping the cast, changes the call type and fails with WrongMethodTypeException. If
        // get() yields null, the cast to CallSite also fails inside this try.
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        // Every Throwable from the call, including a type mismatch, leaves only as whatever
        // CallSiteLinkage.pass returns.
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same steps as linkIntArray16 for slot 20, but linked with throwableMethodType and called as
     * (Object, long, long) returning Throwable.
     */
    @JvmStatic
    private fun linkThrowable17(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(20)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(20, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(20, null, error)
        }
      }
      try {
        // The Throwable is the call's result and is returned, not thrown. methodReference must
        // stay typed Any so the call passes Object and invokeExact still matches.
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 21; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable18(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(21)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(21, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(21, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 22; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable19(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(22)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(22, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(22, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 23; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable20(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(23)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(23, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(23, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 24; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray21(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(24)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(24, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(24, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 25; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable22(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(25)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(25, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(25, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 26; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable23(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(26)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(26, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(26, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 27; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray24(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(27)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(27, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(27, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 28; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable25(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(28)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(28, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(28, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 29; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable26(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(29)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(29, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(29, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 30; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable27(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(30)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(30, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(30, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 31; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray28(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(31)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(31, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(31, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 32; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable29(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(32)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(32, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(32, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 33; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable30(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(33)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(33, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(33, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 34; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable31(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(34)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(34, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(34, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 35; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray32(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(35)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(35, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(35, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 36; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable33(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(36)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(36, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(36, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 37; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray34(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(37)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(37, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(37, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 38; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable35(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(38)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(38, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(38, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 39; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable36(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(39)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(39, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(39, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 40; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable37(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(40)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(40, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(40, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 41; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray38(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(41)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(41, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(41, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 42; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable39(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(42)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(42, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(42, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 43; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable40(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(43)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(43, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(43, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 44; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable41(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(44)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(44, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(44, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 45; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable42(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(45)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(45, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(45, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 46; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable43(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(46)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(46, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(46, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 47; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray44(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(47)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(47, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(47, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 48; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable45(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(48)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(48, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(48, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 49; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray46(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(49)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(49, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(49, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 50; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable47(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(50)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(50, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(50, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 51; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray48(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(51)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(51, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(51, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 52; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable49(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(52)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(52, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(52, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 53; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable50(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(53)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(53, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(53, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 54; same two-long IntArray shape as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray51(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(54)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(54, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", intArrayMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(54, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Slot 55, the highest used here; same three-argument Throwable shape as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable52(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(55)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(55, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "\u00fc", throwableMethodType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(55, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
