package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandles

class GuestFileEditorManager(
  lifetime: Lifetime,
  private val project: Project
) : LifetimedService(lifetime), ClientFileEditorManager {

  companion object {
    private val strings: Array<String?>
    private val stringCache: Array<String?>

    private val companionStrings: Array<String?>
    private val companionStringCache: Array<String?>

    init {
      val decoded = arrayOfNulls<String>(4)
      var count = 0
      // Each packed text holds length-prefixed segments; the first segment is 7 characters long.
      for ((packed, key) in arrayOf("" to 98, "" to 47)) {
        var length = 7
        var start = 0
        while (true) {
          val chars = packed.substring(start, start + length).toCharArray()
          var j = 0
          do {
            val mask = when (j % 7) {
              0 -> 12
              1 -> 15
              2 -> 57
              3 -> 81
              4 -> 58
              5 -> 20
              else -> 73
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          } while (j < chars.size)
          decoded[count++] = String(chars).intern()
          start += length
          if (start >= packed.length) {
            break
          }
          length = packed[start].code
          start++
        }
      }
      companionStrings = decoded
      companionStringCache = arrayOfNulls(4)
    }

    // Each call site is linked on first use and cached in CallSiteLinkage.cells; a failed link is cached as well.
    @JvmStatic
    private fun throwableSite53(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(56)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(56, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite54(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(57)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(57, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite55(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(58)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(58, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite56(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(59)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(59, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite57(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(60)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(60, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite58(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(61)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(61, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite59(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(62)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(62, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite60(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(63)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(63, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite61(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(64)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(64, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite62(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(65)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(65, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite63(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(66)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(66, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(66, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite64(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(67)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(67, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(67, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite65(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(68)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(68, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(68, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite66(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(69)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(69, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(69, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite67(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(70)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(70, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(70, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite68(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(71)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(71, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(71, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite69(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(72)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(72, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(72, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite70(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(73)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(73, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(73, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite71(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(74)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(74, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(74, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite72(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(75)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(75, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(75, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite73(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(76)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(76, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(76, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite74(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(77)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(77, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(77, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite75(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(78)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(78, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(78, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite76(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(79)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(79, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(79, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite77(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(80)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(80, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(80, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite78(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(81)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(81, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(81, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite79(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(82)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(82, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(82, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun throwableSite80(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(83)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(83, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(83, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    @JvmStatic
    private fun intArraySite81(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(84)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(84, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(84, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }
  }
}
