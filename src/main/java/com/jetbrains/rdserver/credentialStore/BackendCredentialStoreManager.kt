/*
 * Answers the credential store's questions about which providers exist and which one is the
 * default, and takes OS registry settings instead of the superclass answers when
 * UnattendedHostManager reports unattended mode. Each override and each setting getter first asks
 * a gate helper for an array token, and a null token takes a separate short path through the same
 * code. Gate, check and rethrow helpers reach their targets through call sites linked at runtime
 * from a bootstrap method on RdModelBootstrap. Each helper caches its link outcome in its own
 * fixed slot of the shared LinkageCell.cells array. Registry keys and log texts come from a string
 * table that decodeString unpacks and caches on first use.
 */
package com.jetbrains.rdserver.credentialStore

import com.intellij.credentialStore.CredentialStoreManagerImpl
import com.intellij.credentialStore.ProviderType
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.SystemInfo
import com.intellij.remoteDev.OsRegistryConfigProvider
import com.intellij.remoteDev.OsRegistryConfigProvider.OsRegistrySystemSetting
import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Credential store manager that takes the providers from OS registry settings when the host runs unattended.
 */
class BackendCredentialStoreManager : CredentialStoreManagerImpl() {
  /**
   * The list comes from one of three branches picked by the gate token and the unattended flag,
   * and a follow-up gated step runs before it is returned; every IllegalArgumentException is
   * routed through a rethrow helper, so callers see the helper's exception rather than the
   * original.
   */
  @Suppress("UNCHECKED_CAST")
  override fun availableProviders(): List<ProviderType> {
    val l = 46970178027450L
    // The gate helper turns any failure of its target, including a failed link, into an empty but
    // non-null array, so such failures land on the non-null path below.
    val token = gateAvailableProviders(-4903938613094013070L, l)
    val manager: UnattendedHostManager
    val unattended: Boolean
    try {
      manager = UnattendedHostManager.getInstance()
      // Because of the short circuit, unattended is false whenever the token is null, but
      // getInstance still runs and can still throw.
      unattended = token != null && manager.isUnattendedMode
    }
    catch (e: IllegalArgumentException) {
      // The lookup's exception goes through two helpers in turn: the first helper's result is
      // thrown and caught at once, then handed to the second helper, whose result is what finally
      // leaves the method.
      val caught = try {
        throw rethrowAvailableProviders(e, -4902728574348868744L, l)
      }
      catch (e1: IllegalArgumentException) {
        e1
      }
      throw rethrowAvailableProvidersValue(caught, -4902728574348868744L, l)
    }

    val list: List<ProviderType> = when {
      token == null -> (manager as List<ProviderType>)
      // A non-null token with an attended host keeps the superclass behaviour unchanged.
      !unattended -> super.availableProviders()
      else -> try {
        // The setting getter falls back to the superclass list itself when the registry key is
        // absent, so this branch still yields a list with no registry entry present.
        availableProviders.value
      }
      catch (e: IllegalArgumentException) {
        throw rethrowAvailableProvidersValue(e, -4902728574348868744L, l)
      }
    }

    try {
      // isUnattendedGate maps any failure of its target to false, so a failed link just skips the
      // follow-up call; the chosen list is returned whether or not that call runs.
      if (isUnattendedGate(-4824717663815485067L, l)) {
        // The target receives a new four-element array of nulls together with the fixed code and
        // the shared seed l.
        touchAvailableProviders(arrayOfNulls<String>(4), -4903867924138013953L, l)
      }
      return list
    }
    catch (e: IllegalArgumentException) {
      throw rethrowAvailableProvidersOuter(e, -4902728574348868744L, l)
    }
  }

  /**
   * A non-null token with an attended host returns the superclass default; every other case picks
   * KEEPASS or the registry default, and only the null-token path then reports to
   * recordDefaultProvider.
   */
  override fun defaultProvider(): ProviderType {
    val l = 65492229304203L
    val token = gateDefaultProvider(3152701127571748675L, l)
    val unattended = try {
      UnattendedHostManager.getInstance().isUnattendedMode
    }
    catch (e: IllegalArgumentException) {
      throw rethrowDefaultProvider(e, 3154511499608838985L, l)
    }

    // Example: token non-null and unattended skips super and goes to the else branch, where the OS
    // check decides.
    val result = if (token != null && !unattended) {
      super.defaultProvider()
    }
    else {
      // With a token, Windows forces KEEPASS; elsewhere chosen stays null and the registry default
      // is used. Without a token the unattended flag decides instead.
      val keePass = if (token == null) unattended else SystemInfo.isWindows
      val chosen = try {
        if (keePass) ProviderType.KEEPASS else null
      }
      catch (e: IllegalArgumentException) {
        throw rethrowDefaultUnattended(e, 3154511499608838985L, l)
      }
      // defaultProvider.value is the registry value, or KEEPASS when the key is missing; an
      // unknown name in the registry makes valueOf throw from that getter, and the exception
      // leaves this method.
      chosen ?: defaultProvider.value
    }

    val unset = try {
      // This early return means the check and the recordDefaultProvider call below are reached
      // only when the token is null.
      if (token != null) return result
      // A failure of checkDefaultProviderSet is not caught inside that helper; it reaches the
      // catch below only if it surfaces as an IllegalArgumentException.
      !checkDefaultProviderSet(3258980984979138884L, l)
    }
    catch (e: IllegalArgumentException) {
      val caught = try {
        throw rethrowDefaultProviderSet(e, 3154511499608838985L, l)
      }
      catch (e1: IllegalArgumentException) {
        e1
      }
      throw rethrowDefaultProviderSetNested(caught, 3154511499608838985L, l)
    }
    // Receives the negated check result, so true means the check reported false.
    recordDefaultProvider(unset, 3259019409758919092L, l)
    return result
  }

  // Lazily linked call sites into the bootstrap class
  @Suppress("SameParameterValue")
  private class LinkageCell(private val value: Any?, private val error: LinkageError?) {
    companion object {
      /**
       * Twenty-three slots, one per linking helper: 0 and 2 to 19 for instance helpers, 1 for the
       * instance bootstrap handle, 20 to 22 for the companion's helpers.
       */
      val cells: AtomicReferenceArray<LinkageCell?> = AtomicReferenceArray(23)

      /**
       * compareAndSet against null lets only the first stored cell win; a thread that loses the
       * race gets the winner's cell back, so every caller of a slot sees one outcome, and a
       * failure is cached just like a success.
       */
      fun keep(cell: Int, value: Any?, error: LinkageError?): LinkageCell {
        cells.compareAndSet(cell, null, LinkageCell(value, error))
        return cells[cell]!!
      }

      /**
       * Callers pass (lookup, name, type), so arguments[2] is the requested MethodType; a result
       * that is not a CallSite, or whose target type differs, is rejected.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) throw ClassCastException()
          if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
          return made
        } catch (e: Error) {
          throw e
        } catch (t: Throwable) {
          throw BootstrapMethodError(t)
        }
      }

      /**
       * Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two
       * parameters, then casts the bootstrap's result to the class given as arguments[2] through
       * an identity handle.
       */
      fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) throw BootstrapMethodError()
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (e: Error) {
          throw e
        } catch (t: Throwable) {
          throw BootstrapMethodError(t)
        }
      }

      /**
       * Maps a reflective failure to the matching LinkageError: a cause that already is a
       * LinkageError is returned as is; otherwise IllegalAccessException becomes
       * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
       */
      fun failure(e: ReflectiveOperationException): LinkageError {
        (e.cause as? LinkageError)?.let { return it }
        var e2: LinkageError = IncompatibleClassChangeError(e.message)
        if (e is IllegalAccessException) e2 = IllegalAccessError(e.message)
        if (e is NoSuchMethodException) e2 = NoSuchMethodError(e.message)
        if (e is NoSuchFieldException) e2 = NoSuchFieldError(e.message)
        // The cause is the original's own cause when it has one, else the original exception; e.g.
        // a bare NoSuchMethodException ends up as the cause of the new NoSuchMethodError.
        e2.initCause(e.cause ?: e)
        return e2
      }

      /**
       * Declared as returning Nothing so it can end a try expression whose other branch has a
       * concrete type.
       */
      fun pass(e: Throwable): Nothing = throw e
    }

    fun get(): Any? {
      if (error != null) throw error
      return value
    }
  }

  /**
   * Reads the provider-list setting: a missing key yields the superclass list with a null origin;
   * otherwise each name is parsed, bad names are warned about and skipped, and the result keeps
   * the setting's origin location.
   */
  @Suppress("UNCHECKED_CAST")
  private val availableProviders: OsRegistrySystemSetting<List<ProviderType>>
    get() {
      val l = 112378471785124L
      val token = gateAvailableProviderSetting(2805735272717171308L, l)
      val setting = osRegistryConfigProvider.get(decodeString(-652488439, -652483287, l.toInt()))
      try {
        // The null-token path returns the raw setting, even null, cast without parsing.
        if (token == null) return setting as OsRegistrySystemSetting<List<ProviderType>>
      }
      catch (e: IllegalArgumentException) {
        throw rethrowAvailableProviderSetting(e, 2803577472185392742L, l)
      }
      // Only a missing key reaches this fallback; a key that is present but holds no valid names
      // goes on to parsing and can produce an empty list.
      if (setting == null) return OsRegistrySystemSetting(super.availableProviders(), null)

      // Collects whether any warning or error was logged during parsing, so that one summary
      // warning is written afterwards instead of one per entry.
      val loggingError = AtomicBoolean(false)
      val providers: List<ProviderType> = try {
        val parsed = ArrayList<ProviderType>()
        for (name in setting.value.trim().split("").toList()) {
          val type = try {
            // Uppercasing makes the match against enum constant names case-insensitive; valueOf
            // throws IllegalArgumentException for an unknown name, and that is caught per piece,
            // so one bad piece does not drop the valid ones.
            ProviderType.valueOf(name.uppercase())
          }
          catch (e: IllegalArgumentException) {
            LOG.warn(decodeString(-652488437, 652493597, l.toInt()) + name + decodeString(-652488438, 652507701, l.toInt()), e)
            loggingError.set(true)
            null
          }
          if (type != null) {
            try {
              if (token == null) break
            }
            catch (e: IllegalArgumentException) {
              throw rethrowAvailableProviderParse(e, 2803577472185392742L, l)
            }
            // Valid names keep the order in which they appear in the setting, and a repeated name
            // is added again.
            parsed.add(type)
          }
          else if (token == null) {
            break
          }
        }
        parsed
      }
      catch (error: Exception) {
        LOG.error(decodeString(-652488435, 652504395, l.toInt()), error)
        loggingError.set(true)
        emptyList()
      }

      try {
        // Written at most once per read, after the loop, whenever any piece failed or parsing
        // failed as a whole.
        if (loggingError.get()) LOG.warn(decodeString(-652488436, 652481980, l.toInt()))
      }
      catch (e: IllegalArgumentException) {
        throw rethrowAvailableProviderWarn(e, 2803577472185392742L, l)
      }
      return OsRegistrySystemSetting(providers, setting.osOriginLocation)
    }

  /**
   * Reads the default-provider setting: a missing key yields KEEPASS with a null origin, a present
   * key is matched case-insensitively against ProviderType names.
   */
  @Suppress("UNCHECKED_CAST")
  private val defaultProvider: OsRegistrySystemSetting<ProviderType>
    get() {
      val l = 21464311608771L
      val token = gateDefaultProviderSetting(3569257657755249931L, l)
      val setting = osRegistryConfigProvider.get(decodeString(1934935656, 1934942609, l.toInt()))
      try {
        // As in the list getter, a null token returns the raw setting, null included, cast without
        // parsing.
        if (token == null) return setting as OsRegistrySystemSetting<ProviderType>
      }
      catch (e: IllegalArgumentException) {
        throw rethrowDefaultProviderSetting(e, 3571138363692599553L, l)
      }
      if (setting == null) return OsRegistrySystemSetting(ProviderType.KEEPASS, null)
      // No catch surrounds this valueOf, so an unknown name propagates as
      // IllegalArgumentException.
      return OsRegistrySystemSetting(ProviderType.valueOf(setting.value.uppercase()), setting.osOriginLocation)
    }

  /**
   * Slot 0: links on first use, then calls the target with (code, seed); any throwable, including
   * a cached link error, becomes an empty array, so this helper never returns null on failure.
   */
  private fun gateAvailableProviders(code: Long, seed: Long): Array<String?>? {
    val cell = LinkageCell.cells[0] ?: try {
      LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(0, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Array<String?>?
    } catch (t: Throwable) {
      emptyArray()
    }
  }

  /**
   * Slot 2: returns the exception built by the target for the caller to throw; link or call
   * failures are rethrown as they are through pass.
   */
  private fun rethrowAvailableProviders(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[2] ?: try {
      LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(2, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 3: same shape as slot 2, but with its own link, so the two can resolve to different
   * targets.
   */
  private fun rethrowAvailableProvidersValue(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[3] ?: try {
      LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(3, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 4: any failure of the target or of linking reads as false.
   */
  private fun isUnattendedGate(code: Long, seed: Long): Boolean {
    val cell = LinkageCell.cells[4] ?: try {
      LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(4, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Boolean
    } catch (t: Throwable) {
      false
    }
  }

  /**
   * Slot 5: a call with no result; its failures, link errors included, propagate to
   * availableProviders.
   */
  private fun touchAvailableProviders(value: Any, code: Long, seed: Long) {
    val cell = LinkageCell.cells[5] ?: try {
      LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(5, null, e)
    }
    try {
      (cell.get() as CallSite).target.invoke(value, code, seed)
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 6: builds the exception thrown from the outer catch of availableProviders.
   */
  private fun rethrowAvailableProvidersOuter(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[6] ?: try {
      LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(6, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 7: like slot 0, failures give an empty non-null array, so defaultProvider then takes the
   * token path.
   */
  private fun gateDefaultProvider(code: Long, seed: Long): Array<String?>? {
    val cell = LinkageCell.cells[7] ?: try {
      LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(7, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Array<String?>?
    } catch (t: Throwable) {
      emptyArray()
    }
  }

  /**
   * Slot 8: builds the exception thrown when UnattendedHostManager lookup fails inside
   * defaultProvider.
   */
  private fun rethrowDefaultProvider(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[8] ?: try {
      LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(8, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 9: builds the exception for a failure while choosing KEEPASS.
   */
  private fun rethrowDefaultUnattended(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[9] ?: try {
      LinkageCell.keep(9, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(9, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 10: unlike the other boolean gate, failures are not mapped to false but propagate through
   * pass.
   */
  private fun checkDefaultProviderSet(code: Long, seed: Long): Boolean {
    val cell = LinkageCell.cells[10] ?: try {
      LinkageCell.keep(10, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(10, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Boolean
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 11: the first of the two helpers chained in the final catch of defaultProvider.
   */
  private fun rethrowDefaultProviderSet(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[11] ?: try {
      LinkageCell.keep(11, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(11, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 12: receives the exception made by slot 11 and returns the one that leaves
   * defaultProvider.
   */
  private fun rethrowDefaultProviderSetNested(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[12] ?: try {
      LinkageCell.keep(12, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(12, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 13: the only helper whose first argument is a primitive boolean, which is why its call
   * site uses voidBooleanType.
   */
  private fun recordDefaultProvider(flag: Boolean, code: Long, seed: Long) {
    val cell = LinkageCell.cells[13] ?: try {
      LinkageCell.keep(13, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", voidBooleanType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(13, null, e)
    }
    try {
      (cell.get() as CallSite).target.invoke(flag, code, seed)
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 14: gate for the provider-list getter; failures give an empty non-null array.
   */
  private fun gateAvailableProviderSetting(code: Long, seed: Long): Array<String?>? {
    val cell = LinkageCell.cells[14] ?: try {
      LinkageCell.keep(14, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(14, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Array<String?>?
    } catch (t: Throwable) {
      emptyArray()
    }
  }

  /**
   * Slot 15: wraps failures of the null-token return in the provider-list getter.
   */
  private fun rethrowAvailableProviderSetting(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[15] ?: try {
      LinkageCell.keep(15, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(15, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 16: wraps failures inside the per-name loop of the provider-list getter.
   */
  private fun rethrowAvailableProviderParse(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[16] ?: try {
      LinkageCell.keep(16, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(16, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 17: wraps failures of the summary warning.
   */
  private fun rethrowAvailableProviderWarn(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[17] ?: try {
      LinkageCell.keep(17, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(17, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  /**
   * Slot 18: gate for the default-provider getter; failures give an empty non-null array.
   */
  private fun gateDefaultProviderSetting(code: Long, seed: Long): Array<String?>? {
    val cell = LinkageCell.cells[18] ?: try {
      LinkageCell.keep(18, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(18, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(code, seed) as Array<String?>?
    } catch (t: Throwable) {
      emptyArray()
    }
  }

  /**
   * Slot 19: wraps failures of the null-token return in the default-provider getter.
   */
  private fun rethrowDefaultProviderSetting(value: Any, code: Long, seed: Long): IllegalArgumentException {
    val cell = LinkageCell.cells[19] ?: try {
      LinkageCell.keep(19, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", illegalArgumentType()), null)
    } catch (e: LinkageError) {
      LinkageCell.keep(19, null, e)
    }
    return try {
      (cell.get() as CallSite).target.invoke(value, code, seed) as IllegalArgumentException
    } catch (t: Throwable) {
      LinkageCell.pass(t)
    }
  }

  companion object {
    /**
     * Plain shared state with a setter and a getter; neither access is synchronized.
     */
    private var cachedStrings: Array<String?>? = null

    fun cachedStrings(strings: Array<String?>?) {
      cachedStrings = strings
    }

    fun cachedStrings(): Array<String?>? = cachedStrings

    // Unpacks the encrypted string table: packed segments of length-prefixed chunks, each segment masked with its own key
    private val decodedStrings: Array<String?> = run {
      // Twelve slots, filled in order across all segments; count only grows, so the segments
      // together must hold at most twelve chunks.
      val strings = arrayOfNulls<String>(12)
      var count = 0
      // Each pair is a segment and its key; each character is XORed with the key combined with a
      // seven-step cycling mask chosen by the character's position within its chunk.
      for ((data, key) in arrayOf("" to 17, "" to 26)) {
        var chunkLength = 18
        // Starting at -1 makes the first increment land on index 0. Trace: the first chunk is
        // data[0, 18), pos becomes 18, data[18] gives the next length n, and the next pass reads
        // data[19, 19 + n), skipping the length character itself.
        var pos = -1
        // An empty segment adds no slots and leaves count unchanged.
        if (data.isEmpty()) continue
        while (true) {
          pos++
          val chars = data.substring(pos, pos + chunkLength).toCharArray()
          var j = 0
          do {
            val mask = when (j % 7) {
              0 -> 36
              1 -> 22
              2 -> 26
              3 -> 36
              4 -> 2
              5 -> 61
              else -> 106
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          } while (j < chars.size)
          // Interning makes equal decoded texts share one instance.
          strings[count++] = String(chars).intern()
          pos += chunkLength
          if (pos >= data.length) break
          chunkLength = data[pos].code
        }
      }
      strings
    }

    /**
     * Same size as decodedStrings, indexed the same way, and filled lazily by decodeString.
     */
    private val decodedCache: Array<String?> = arrayOfNulls(12)

    /**
     * Companion properties initialize in declaration order, so these calls must stay below
     * decodedStrings and decodedCache, which decodeString reads.
     */
    private val availableProvidersKey = decodeString(-72611340, 72598196, 83464172075603L.toInt())
    private val defaultProviderKey = decodeString(-72611339, -72603824, 83464172075603L.toInt())

    // Asks the bootstrap for the shared array and hands it a new one when it has none
    init {
      // Runs during companion initialization, after the string tables and before LOG; an empty
      // array from a failed gate is non-null, so initCachedStrings runs only when the target
      // itself returns null.
      val l = 4436895188662L
      if (gateCachedStrings(-4396186818895356290L, l) == null) {
        initCachedStrings(arrayOfNulls<String>(4), -4396119428952280077L, l)
      }
    }

    private val LOG = logger<BackendCredentialStoreManager>()

    /**
     * One provider instance is shared by both setting getters, and its name is decoded at
     * companion initialization.
     */
    private val osRegistryConfigProvider: OsRegistryConfigProvider =
      OsRegistryConfigProvider(decodeString(-72611337, -72596099, 83464172075603L.toInt()))

    /**
     * Returns its argument unchanged.
     */
    private fun echoError(e: IllegalArgumentException): IllegalArgumentException = e

    // Decrypts an entry of the string table on first use and caches it
    private fun decodeString(slot: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, so the result is in 0 to 65535, and it must fall inside the
      // twelve table slots or the array access throws.
      val index = (slot xor key xor 0xfffff3ad.toInt()) and 0xffff
      if (decodedCache[index] == null) {
        // A null slot returns an empty string without caching anything, so the slot is looked at
        // again on the next call.
        val chars: CharArray = (decodedStrings[index] ?: return "").toCharArray()
        // The first character's low byte, passed through substitute, is subtracted from both
        // starting keys, so every entry has its own offset.
        val offset = substitute(chars[0].code and 0xff)
        val mixed = seed xor key
        var evenKey = ((mixed and 0xff) - offset) and 0xff
        // Even positions start from the low byte of seed xor key and odd positions from the next
        // byte; e.g. if those 16 bits were 0x1234, evenKey starts at (0x34 - offset) mod 256 and
        // oddKey at (0x12 - offset) mod 256.
        var oddKey = (((mixed and 0xffff) ushr 8) - offset) and 0xff
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three and mixes in the decoded character, so each key
            // depends on all earlier characters at the same parity; e.g. key 0x01 rotates to 0x20
            // before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          } else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decodedCache[index] = String(chars).intern()
      }
      return decodedCache[index]!!
    }

    /**
     * The standard (Lookup, String, MethodType) to CallSite shape required of an invokedynamic
     * bootstrap method.
     */
    private fun bootstrapType(): MethodType {
      val parameters = Array<Class<*>>(3) { _ -> MethodHandles.Lookup::class.java }
      parameters[1] = String::class.java
      parameters[2] = MethodType::class.java
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun bootstrapHandle(): MethodHandle {
      // Slot 1: reflective failures are turned into LinkageErrors by failure and cached, so every
      // helper linking through this handle rethrows the same error from then on.
      val cell = LinkageCell.cells[1] ?: try {
        LinkageCell.keep(1, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "", bootstrapType()), null)
      } catch (e: ReflectiveOperationException) {
        LinkageCell.keep(1, null, LinkageCell.failure(e))
      } catch (e: LinkageError) {
        LinkageCell.keep(1, null, e)
      }
      return cell.get() as MethodHandle
    }

    /**
     * (long, long) returning String[], matching the gate helpers' code and seed arguments.
     */
    private fun stringArrayType(): MethodType {
      val parameters = Array<Class<*>>(2) { _ -> Long::class.javaPrimitiveType!! }
      return MethodType.methodType(Array<String>::class.java, parameters)
    }

    /**
     * (Object, long, long) returning IllegalArgumentException, shared by every rethrow helper.
     */
    private fun illegalArgumentType(): MethodType {
      val parameters = Array<Class<*>>(3) { _ -> Any::class.java }
      parameters[1] = Long::class.javaPrimitiveType!!
      parameters[2] = Long::class.javaPrimitiveType!!
      return MethodType.methodType(IllegalArgumentException::class.java, parameters)
    }

    /**
     * (long, long) returning a primitive boolean, used by both check helpers.
     */
    private fun booleanType(): MethodType {
      val parameters = Array<Class<*>>(2) { _ -> Long::class.javaPrimitiveType!! }
      return MethodType.methodType(Boolean::class.javaPrimitiveType!!, parameters)
    }

    /**
     * (Object, long, long) returning void, used by the two helpers that pass an array and discard
     * the result.
     */
    private fun voidObjectType(): MethodType {
      val parameters = Array<Class<*>>(3) { _ -> Any::class.java }
      parameters[1] = Long::class.javaPrimitiveType!!
      parameters[2] = Long::class.javaPrimitiveType!!
      return MethodType.methodType(Void.TYPE, parameters)
    }

    /**
     * (boolean, long, long) returning void, used only by recordDefaultProvider.
     */
    private fun voidBooleanType(): MethodType {
      val parameters = Array<Class<*>>(3) { _ -> Boolean::class.javaPrimitiveType!! }
      parameters[1] = Long::class.javaPrimitiveType!!
      parameters[2] = Long::class.javaPrimitiveType!!
      return MethodType.methodType(Void.TYPE, parameters)
    }

    @JvmStatic
    private fun substitute(i: Int): Int {
      when (i) {
        0 -> return 206
        1 -> return 106
        2 -> return 83
        3 -> return 243
        4 -> return 45
        5 -> return 227
        6 -> return 191
        7 -> return 73
        8 -> return 184
        9 -> return 30
        10 -> return 172
        11 -> return 228
        12 -> return 138
        13 -> return 52
        14 -> return 233
        15 -> return 215
        16 -> return 141
        17 -> return 222
        18 -> return 155
        19 -> return 217
        20 -> return 25
        21 -> return 111
        22 -> return 15
        23 -> return 126
        24 -> return 234
        25 -> return 81
        26 -> return 134
        27 -> return 198
        28 -> return 200
        29 -> return 88
        30 -> return 175
        31 -> return 193
        32 -> return 85
        33 -> return 101
        34 -> return 136
        35 -> return 131
        36 -> return 18
        37 -> return 214
        38 -> return 44
        39 -> return 107
        40 -> return 197
        41 -> return 67
        42 -> return 82
        43 -> return 65
        44 -> return 27
        45 -> return 170
        46 -> return 168
        47 -> return 162
        48 -> return 235
        49 -> return 132
        50 -> return 49
        51 -> return 69
        52 -> return 253
        53 -> return 2
        54 -> return 186
        55 -> return 149
        56 -> return 179
        57 -> return 63
        58 -> return 231
        59 -> return 203
        60 -> return 171
        61 -> return 93
        62 -> return 34
        63 -> return 114
        64 -> return 195
        65 -> return 64
        66 -> return 176
        67 -> return 1
        68 -> return 55
        69 -> return 232
        70 -> return 192
        71 -> return 247
        72 -> return 169
        73 -> return 244
        74 -> return 110
        75 -> return 160
        76 -> return 140
        77 -> return 120
        78 -> return 237
        79 -> return 246
        80 -> return 146
        81 -> return 54
        82 -> return 129
        83 -> return 156
        84 -> return 216
        85 -> return 77
        86 -> return 158
        87 -> return 159
        88 -> return 47
        89 -> return 212
        90 -> return 92
        91 -> return 196
        92 -> return 185
        93 -> return 58
        94 -> return 33
        95 -> return 167
        96 -> return 16
        97 -> return 17
        98 -> return 250
        99 -> return 11
        100 -> return 139
        101 -> return 99
        102 -> return 71
        103 -> return 91
        104 -> return 70
        105 -> return 51
        106 -> return 209
        107 -> return 121
        108 -> return 181
        109 -> return 8
        110 -> return 35
        111 -> return 241
        112 -> return 5
        113 -> return 239
        114 -> return 240
        115 -> return 97
        116 -> return 229
        117 -> return 124
        118 -> return 6
        119 -> return 218
        120 -> return 117
        121 -> return 153
        122 -> return 42
        123 -> return 68
        124 -> return 230
        125 -> return 84
        126 -> return 166
        127 -> return 178
        128 -> return 224
        129 -> return 0
        130 -> return 7
        131 -> return 211
        132 -> return 145
        133 -> return 255
        134 -> return 94
        135 -> return 157
        136 -> return 113
        137 -> return 21
        138 -> return 122
        139 -> return 56
        140 -> return 152
        141 -> return 187
        142 -> return 164
        143 -> return 41
        144 -> return 100
        145 -> return 183
        146 -> return 254
        147 -> return 39
        148 -> return 174
        149 -> return 207
        150 -> return 60
        151 -> return 36
        152 -> return 189
        153 -> return 9
        154 -> return 251
        155 -> return 53
        156 -> return 79
        157 -> return 116
        158 -> return 118
        159 -> return 50
        160 -> return 242
        161 -> return 108
        162 -> return 205
        163 -> return 95
        164 -> return 194
        165 -> return 151
        166 -> return 238
        167 -> return 115
        168 -> return 109
        169 -> return 59
        170 -> return 76
        171 -> return 29
        172 -> return 137
        173 -> return 103
        174 -> return 90
        175 -> return 135
        176 -> return 220
        177 -> return 173
        178 -> return 202
        179 -> return 150
        180 -> return 210
        181 -> return 38
        182 -> return 4
        183 -> return 201
        184 -> return 66
        185 -> return 19
        186 -> return 98
        187 -> return 188
        188 -> return 249
        189 -> return 143
        190 -> return 40
        191 -> return 37
        192 -> return 221
        193 -> return 245
        194 -> return 154
        195 -> return 104
        196 -> return 142
        197 -> return 148
        198 -> return 127
        199 -> return 12
        200 -> return 61
        201 -> return 128
        202 -> return 147
        203 -> return 96
        204 -> return 80
        205 -> return 28
        206 -> return 89
        207 -> return 219
        208 -> return 180
        209 -> return 14
        210 -> return 199
        211 -> return 133
        212 -> return 190
        213 -> return 177
        214 -> return 23
        215 -> return 165
        216 -> return 78
        217 -> return 213
        218 -> return 75
        219 -> return 13
        220 -> return 20
        221 -> return 123
        222 -> return 119
        223 -> return 225
        224 -> return 22
        225 -> return 236
        226 -> return 208
        227 -> return 248
        228 -> return 62
        229 -> return 161
        230 -> return 102
        231 -> return 26
        232 -> return 112
        233 -> return 74
        234 -> return 31
        235 -> return 3
        236 -> return 223
        237 -> return 43
        238 -> return 72
        239 -> return 105
        240 -> return 252
        241 -> return 24
        242 -> return 46
        243 -> return 144
        244 -> return 226
        245 -> return 32
        246 -> return 130
        247 -> return 125
        248 -> return 48
        249 -> return 57
        250 -> return 204
        251 -> return 87
        252 -> return 10
        253 -> return 163
        254 -> return 86
        else -> return 182
      }
    }

    /**
     * Slot 20: links through the companion's own bootstrap handle; failures give an empty non-null
     * array.
     */
    private fun gateCachedStrings(code: Long, seed: Long): Array<String?>? {
      val cell = LinkageCell.cells[20] ?: try {
        LinkageCell.keep(20, LinkageCell.site(companionBootstrapHandle(), MethodHandles.lookup(), "", stringArrayType()), null)
      } catch (e: LinkageError) {
        LinkageCell.keep(20, null, e)
      }
      return try {
        (cell.get() as CallSite).target.invoke(code, seed) as Array<String?>?
      } catch (t: Throwable) {
        emptyArray()
      }
    }

    /**
     * Builds the same bootstrap shape as bootstrapType, kept separate for the companion's helpers.
     */
    private fun companionBootstrapType(): MethodType {
      val parameters = Array<Class<*>>(3) { _ -> MethodHandles.Lookup::class.java }
      parameters[1] = String::class.java
      parameters[2] = MethodType::class.java
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun companionBootstrapHandle(): MethodHandle {
      // Slot 21: reflective and linkage failures are cached here just as in slot 1, but
      // independently of it.
      val cell = LinkageCell.cells[21] ?: try {
        LinkageCell.keep(21, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "", companionBootstrapType()), null)
      } catch (e: ReflectiveOperationException) {
        LinkageCell.keep(21, null, LinkageCell.failure(e))
      } catch (e: LinkageError) {
        LinkageCell.keep(21, null, e)
      }
      return cell.get() as MethodHandle
    }

    /**
     * Slot 22: failures propagate out of the companion's init block, so a failed link here also
     * fails initialization of the companion.
     */
    private fun initCachedStrings(value: Any, code: Long, seed: Long) {
      val cell = LinkageCell.cells[22] ?: try {
        LinkageCell.keep(22, LinkageCell.site(companionBootstrapHandle(), MethodHandles.lookup(), "", voidObjectType()), null)
      } catch (e: LinkageError) {
        LinkageCell.keep(22, null, e)
      }
      try {
        (cell.get() as CallSite).target.invoke(value, code, seed)
      } catch (t: Throwable) {
        LinkageCell.pass(t)
      }
    }
  }
}
