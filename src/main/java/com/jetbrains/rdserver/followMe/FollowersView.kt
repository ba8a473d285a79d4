/*
 * Handles one follower-to-followed map entry for a client session and mirrors it into the host's
 * shared model while the given lifetime lasts. invoke runs handleEntry under a temporarily swapped
 * client id value, and restores the old value afterwards. handleEntry adds followers of the host
 * to host.model.followers, and sets host.model.follow when the host is the follower. It registers
 * an undo action for each change on the lifetime. The companion resolves linked call sites once
 * into a shared atomic cell array, and decodes message strings lazily into a cache.
 */
package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rd.util.lifetime.Lifetime
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.jvm.internal.Lambda

/**
 * Acts as a two-argument Kotlin function, so it can be passed wherever a (Lifetime, Any) callback
 * is expected; clientId is the session under which each entry is processed.
 */
class FollowersView(
  private val clientId: ClientId?,
  private val host: BackendUsersHost,
  private val followMeManager: FollowMeManager
) : Lambda<Unit>(2), (Lifetime, Any) -> Unit {
  override fun invoke(lifetime: Lifetime, value: Any) {
    val seed = 41421899697696L
    val companion = ClientId.Companion
    // When the linked call fails, siteInt returns 0, and 0 is the value that lets every later
    // branch do its normal work.
    val flag = siteInt(766161522806170017L, seed)
    val id = clientId
    // A non-zero flag skips the service lookup, so control goes to the no-service path below.
    val service: ClientIdService? = if (flag != 0) null else try {
      companion.cachedService
    } catch (e: IllegalArgumentException) {
      throw siteError(3, e, SITE_ARGUMENT, seed)
    }
    if (service == null) {
      handleEntry(lifetime, value, flag, seed, false)
      return
    }

    val valid = try {
      service.isValid(id)
    } catch (e: IllegalArgumentException) {
      val wrapped = try {
        siteError(4, e, SITE_ARGUMENT, seed)
      } catch (inner: IllegalArgumentException) {
        inner
      }
      throw siteError(5, wrapped, SITE_ARGUMENT, seed)
    }
    // An invalid id is replaced by a null value, so handleEntry then runs with no client id value
    // rather than a stale one.
    val newValue: String? = if (valid) {
      try {
        id?.value
      } catch (e: IllegalArgumentException) {
        throw siteError(5, e, SITE_ARGUMENT, seed)
      }
    } else {
      val clientIdLogger = companion.clientIdLogger
      val traceEnabled = try {
        flag == 0 && clientIdLogger.isTraceEnabled
      } catch (e: IllegalArgumentException) {
        throw siteError(6, e, SITE_ARGUMENT, seed)
      }
      if (traceEnabled) {
        clientIdLogger.trace(
          decryptString(1235114832, -1235114922, seed.toInt()) + id +
            decryptString(1235114839, -1235098367, seed.toInt()) + Throwable().fillInStackTrace()
        )
      }
      null
    }

    // The previous value is saved before the swap, and the finally block restores it even if
    // handleEntry throws, so the swap never leaks past this call.
    val clientIdValue = service.clientIdValue
    try {
      service.clientIdValue = newValue
      handleEntry(lifetime, value, flag, seed, true)
    } finally {
      service.clientIdValue = clientIdValue
    }
  }

  /**
   * Expects value to be a Map.Entry whose key is the follower's ClientId and whose value is the
   * followed ClientId; any other shape fails the casts with ClassCastException.
   */
  private fun handleEntry(lifetime: Lifetime, value: Any, flag: Int, seed: Long, withService: Boolean) {
    // the block exists twice (with and without a client id service), each copy with its own linkage cells
    val cellOffset = if (withService) 0 else 9
    val entry = value as Map.Entry<*, *>
    val key = entry.key as ClientId
    val followed = entry.value as ClientId
    var matches = followed == host.clientId
    if (flag == 0) {
      if (matches) {
        val rdUserModel = try {
          followMeManager.users[key] as RdUserModel?
        } catch (e: IllegalArgumentException) {
          throw siteError(9 + cellOffset, e, SITE_ARGUMENT, seed)
        } ?: return
        host.model.followers.add(rdUserModel.id)
        // Each add is paired with a removal on lifetime termination, so the followers list only
        // holds ids whose entry lifetime is still alive.
        lifetime.onTermination(
          if (withService) followerTerminationWithService(host.clientId, rdUserModel, this)
          else followerTerminationWithoutService(host.clientId, rdUserModel, this)
        )
      }
      // From here on, matches asks a second question: whether the host itself is the follower.
      matches = key == host.clientId
    }
    if (flag == 0) {
      // Entries where someone else follows someone else end here with no effect.
      if (!matches) return
      matches = try {
        ClientId.current == host.clientId
      } catch (e: IllegalArgumentException) {
        throw siteError(11 + cellOffset, e, SITE_ARGUMENT, seed)
      }
    }
    // This branch is reached only when the host is the follower and the current thread's client id
    // is also the host's; with a non-zero flag control falls through to the throw instead.
    if (flag == 0 && matches) {
      val followedModel = followMeManager.users[followed] as RdUserModel?
      val index = try {
        if (flag == 0 && followedModel != null) followedModel.id else null
      } catch (e: IllegalArgumentException) {
        throw siteError(13 + cellOffset, e, SITE_ARGUMENT, seed)
      }
      if (flag == 0) {
        // A followed user without a model leaves follow unchanged and registers nothing.
        if (index == null) return
        try {
          host.model.follow.value = index
        } catch (e: IllegalArgumentException) {
          throw siteError(15 + cellOffset, e, SITE_ARGUMENT, seed)
        }
      }
      // The undo action captures the index that was set, so that ending this lifetime clears only
      // the follow target it set.
      lifetime.onTermination(
        if (withService) followTerminationWithService(host.clientId, index, this)
        else followTerminationWithoutService(host.clientId, index, this)
      )
      return
    }
    // the current client id is not the host's
    throw IllegalArgumentException(
      (if (withService) decryptString(1235114838, 1235113210, seed.toInt())
      else decryptString(1235114833, 1235104820, seed.toInt())) + ClientId.current
    )
  }

  companion object {
    /**
     * Passed as the first extra argument to every error call site.
     */
    private const val SITE_ARGUMENT = 781382740490253393L

    /**
     * Filled once by init; each slot holds a still-encoded string addressed by decryptString.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazily filled cache of decoded strings, parallel to encryptedStrings.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Indexed by the low byte of an encoded string's first char to get the shift that is
     * subtracted from both key bytes.
     */
    private val keyTable = intArrayOf(
      38, 205, 20, 79, 65, 237, 150, 94, 255, 156, 27, 18, 63, 151, 104, 17,
      32, 128, 209, 213, 56, 155, 207, 147, 158, 243, 92, 187, 247, 198, 164, 170,
      45, 39, 183, 238, 221, 47, 8, 245, 130, 76, 163, 201, 138, 132, 146, 159,
      30, 220, 169, 106, 7, 181, 4, 193, 6, 139, 143, 89, 107, 26, 110, 2,
      75, 74, 242, 41, 85, 175, 152, 34, 137, 118, 82, 98, 212, 195, 179, 154,
      191, 36, 44, 234, 148, 83, 215, 0, 197, 109, 11, 68, 157, 134, 229, 40,
      202, 100, 123, 1, 33, 133, 226, 189, 42, 10, 232, 90, 73, 185, 160, 88,
      105, 31, 228, 70, 214, 84, 28, 249, 244, 72, 35, 141, 239, 52, 3, 64,
      206, 248, 218, 208, 58, 46, 216, 236, 178, 15, 25, 59, 219, 49, 97, 144,
      194, 29, 145, 251, 80, 188, 67, 192, 14, 190, 121, 115, 102, 91, 165, 222,
      149, 210, 114, 13, 93, 61, 87, 37, 186, 119, 60, 225, 43, 108, 230, 81,
      182, 203, 240, 227, 231, 196, 167, 54, 168, 103, 120, 111, 253, 96, 252, 23,
      57, 140, 246, 9, 12, 71, 136, 223, 126, 129, 254, 69, 211, 161, 99, 241,
      53, 62, 55, 184, 171, 217, 66, 200, 172, 204, 173, 19, 131, 78, 77, 117,
      142, 166, 127, 153, 176, 174, 235, 113, 51, 112, 116, 22, 125, 250, 50, 5,
      224, 162, 86, 233, 48, 16, 24, 124, 135, 21, 180, 177, 95, 101, 122, 199
    )

    /**
     * Walks one data block chunk by chunk, using the char just after each chunk as the next
     * chunk's length. It then switches to a second block with its own first length and mask, and
     * stops after that block.
     */
    init {
      // unpacks the length-prefixed encrypted strings of two data blocks
      val decoded = arrayOfNulls<String>(6)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 2
      var position = -1
      var mask = 46
      var secondPart = false
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The seven-entry cycle means char 7 reuses the key of char 0.
          val key = when (index % 7) {
            0 -> 16
            1 -> 63
            2 -> 122
            3 -> 114
            4 -> 19
            5 -> 6
            else -> 115
          }
          // Each char is XORed with the block mask combined with the cycle key; because XOR is its
          // own inverse, applying this again restores the input.
          chars[index] = (chars[index].code xor (mask xor key)).toChar()
          index++
        } while (index < chars.size)
        decoded[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          chunkLength = data[position].code
          continue
        }
        // The secondPart flag makes the loop end after the second block instead of starting the
        // reset again.
        if (secondPart) break
        data = ""
        dataLength = data.length
        chunkLength = 23
        position = -1
        mask = 72
        secondPart = true
      }
      encryptedStrings = decoded
      decryptedStrings = arrayOfNulls(6)
    }

    @JvmStatic
    private fun followerTerminationWithoutService(
      hostClientId: ClientId?,
      model: RdUserModel,
      view: FollowersView
    ): () -> Unit {
      // Runs the removal under the host's client id, so the model change is attributed to the host
      // whichever thread fires the termination.
      return {
        ClientId.withClientId(hostClientId) {
          view.host.model.followers.remove(model.id)
        }
      }
    }

    @JvmStatic
    private fun followerTerminationWithService(
      hostClientId: ClientId?,
      model: RdUserModel,
      view: FollowersView
    ): () -> Unit {
      return {
        ClientId.withClientId(hostClientId) {
          view.host.model.followers.remove(model.id)
        }
      }
    }

    @JvmStatic
    private fun followTerminationWithoutService(
      hostClientId: ClientId?,
      pendingFollow: Int?,
      view: FollowersView
    ): () -> Unit {
      return {
        ClientId.withClientId(hostClientId) {
          // The follow target is cleared only while it still equals the value this entry set; if a
          // later entry has switched it, that newer target stays.
          if (view.host.model.follow.value == pendingFollow) {
            view.host.model.follow.value = null
          }
        }
      }
    }

    @JvmStatic
    private fun followTerminationWithService(
      hostClientId: ClientId?,
      pendingFollow: Int?,
      view: FollowersView
    ): () -> Unit {
      return {
        ClientId.withClientId(hostClientId) {
          if (view.host.model.follow.value == pendingFollow) {
            view.host.model.follow.value = null
          }
        }
      }
    }

    @JvmStatic
    private fun decryptString(index: Int, mask: Int, seed: Int): String {
      // Only the low 16 bits are kept, so the slot must still fall inside the six-element arrays
      // for the lookup to succeed.
      val slot = (index xor seed xor 0x00005573) and 0x0000FFFF
      if (decryptedStrings[slot] == null) {
        // A slot with no encoded string yields an empty result, and that result is not cached.
        val chars = (encryptedStrings[slot] ?: return "").toCharArray()
        val shift = keyTable[chars[0].code and 255]
        // The low byte of mask xor seed seeds the even positions and the next byte seeds the odd
        // ones; each is reduced by the table shift and wrapped into 0 to 255.
        var combined = (mask xor seed) and 65535
        var evenKey = (combined and 255) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        combined = combined ushr 8
        var oddKey = combined - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the decoded char, so each
            // output depends on all earlier chars at the same parity; for example key 1 rotates to
            // 32 before the XOR.
            evenKey = (evenKey ushr 3 or (evenKey shl 5) xor chars[position].code) and 0x000000FF
            continue
          }
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (oddKey ushr 3 or (oddKey shl 5) xor chars[position].code) and 0x000000FF
        }
        // Interning and caching make repeated calls with the same slot return the same String
        // instance.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    @JvmStatic
    private fun unwrapException(e: IllegalArgumentException): IllegalArgumentException {
      return e
    }

    @JvmStatic
    private fun siteError(
      cell: Int,
      error: Any,
      first: Long,
      second: Long
    ): IllegalArgumentException {
      // A cell filled by an earlier call is reused; a cell holding a link failure rethrows that
      // same error on every call, and the link is never retried.
      var linked = LinkageCache.cells[cell]
      if (linked == null) {
        linked = try {
          keep(
            cell,
            site(
              bootstrapHandle(),
              MethodHandles.lookup(),
              "",
              siteErrorType()
            ),
            null
          )
        } catch (le: LinkageError) {
          keep(cell, null, le)
        }
      }
      try {
        // The call site builds the exception and returns it; the callers throw it, and any failure
        // inside the call itself propagates unchanged through pass.
        return (linked.get() as CallSite).target.invokeExact(
          error,
          first,
          second
        ) as IllegalArgumentException
      } catch (t: Throwable) {
        throw pass(t)
      }
    }

    @JvmStatic
    private fun pass(t: Throwable): RuntimeException {
      // Declared to return RuntimeException so that callers can write throw pass(t), although it
      // always throws t itself.
      throw t
    }

    @JvmStatic
    private fun siteInt(first: Long, second: Long): Int {
      var linked = LinkageCache.cells[0]
      if (linked == null) {
        linked = try {
          keep(
            0,
            site(bootstrapHandle(), MethodHandles.lookup(), "", siteIntType()),
            null
          )
        } catch (le: LinkageError) {
          keep(0, null, le)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(
          first,
          second
        ) as Int
      } catch (t: Throwable) {
        // Any failure, including a broken link, gives 0, which callers treat as the normal path.
        return 0
      }
    }

    @JvmStatic
    private fun site(
      bootstrap: MethodHandle,
      vararg args: Any?
    ): Any {
      try {
        // Calls the bootstrap with the lookup, name and expected type; the result must be a
        // CallSite whose target type matches exactly, or the call fails.
        val o = bootstrap.invokeWithArguments(*args)
        if (o !is CallSite) {
          throw ClassCastException()
        }
        if (o.target.type() != args[2]) {
          throw WrongMethodTypeException()
        }
        return o
      } catch (e: Error) {
        throw e
      } catch (t: Throwable) {
        throw BootstrapMethodError(t)
      }
    }

    @JvmStatic
    private fun siteErrorType(): MethodType {
      return MethodType.methodType(
        IllegalArgumentException::class.java,
        Any::class.java,
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!
      )
    }

    @JvmStatic
    private fun keep(
      cell: Int,
      value: Any?,
      error: LinkageError?
    ): LinkageCache {
      // Only the first writer to an empty cell wins, so threads that race to link the same cell
      // all end up using one stored result.
      LinkageCache.cells.compareAndSet(
        cell,
        null,
        LinkageCache(value, error)
      )
      return LinkageCache.cells.get(cell)!!
    }

    @JvmStatic
    private fun bootstrapHandle(): MethodHandle {
      var linked = LinkageCache.cells[1]
      if (linked == null) {
        linked = try {
          keep(
            1,
            MethodHandles.lookup().findStatic(
              RdModelBootstrap::class.java,
              "",
              bootstrapType()
            ),
            null
          )
        } catch (roe: ReflectiveOperationException) {
          keep(1, null, failure(roe))
        } catch (le: LinkageError) {
          keep(1, null, le)
        }
      }
      // The cast assumes a successful entry; a stored failure makes get throw before the cast is
      // reached.
      return linked.get() as MethodHandle
    }

    @JvmStatic
    private fun bootstrapType(): MethodType {
      return MethodType.methodType(
        CallSite::class.java,
        MethodHandles.Lookup::class.java,
        String::class.java,
        MethodType::class.java
      )
    }

    @JvmStatic
    private fun siteIntType(): MethodType {
      return MethodType.methodType(
        Int::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!,
        Long::class.javaPrimitiveType!!
      )
    }

    @JvmStatic
    private fun failure(roe: ReflectiveOperationException): LinkageError {
      val cause = roe.cause
      if (cause is LinkageError) {
        return cause
      }
      var err: LinkageError = IncompatibleClassChangeError(
        roe.message
      )
      if (roe is IllegalAccessException) {
        err = IllegalAccessError(
          roe.message
        )
      }
      if (roe is NoSuchMethodException) {
        err = NoSuchMethodError(
          roe.message
        )
      }
      if (roe is NoSuchFieldException) {
        err = NoSuchFieldError(
          roe.message
        )
      }
      // The original cause is kept, or the reflective exception itself when there is none.
      err.initCause(cause ?: roe)
      return err
    }

    /**
     * Holds either a linked value or the error that linking produced, never both, for one cell.
     */
    private class LinkageCache(private val value: Any?, private val error: LinkageError?) {

      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }

      companion object {
        // one cell per linked call site or handle
        val cells = AtomicReferenceArray<LinkageCache?>(25)
      }
    }
  }
}
