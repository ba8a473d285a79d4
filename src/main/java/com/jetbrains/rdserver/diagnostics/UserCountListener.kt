/*
 * Reacts to a change in the user list by scheduling a pass over the project's client sessions on
 * the application queue. In that pass, each guest session is made read-only when more than 100
 * users are present, and its read-only mode is cleared otherwise. The scheduled Runnable carries a
 * small string table for its log messages; the initializer fills the table and the strings are
 * decoded on demand into a per-instance cache. Runtime-linked call sites supply a Boolean that can
 * end the pass early, plus the Throwables that each guarded call rethrows. These call sites are
 * created once and kept in a shared AtomicReferenceArray of CallSiteLinkage cells.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.ReadonlyModeReasons
import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Serves as a function over user-list events; it keeps only the project and the user manager, and
 * reads the user count anew each time the scheduled pass runs.
 */
internal class UserCountListener(
  private val project: Project,
  private val userManager: UserManager,
) : (IViewableList.Event<RdUserModel>) -> Unit {

  /**
   * Returns at once and queues the work with invokeLater, so the count used is whatever
   * userManager.users holds when the Runnable runs.
   */
  override fun invoke(event: IViewableList.Event<RdUserModel>) {
    application.invokeLater(object : Runnable {
      // Encoded strings indexed by slot 0..9; a slot of 10 or more computed by decodeString throws
      // ArrayIndexOutOfBoundsException.
      private val encodedStrings: Array<String?> = arrayOfNulls<String>(10)
      // Decoded forms of encodedStrings, filled lazily per slot, so each present entry is decoded
      // at most once per Runnable instance.
      private val decodedCache: Array<String?> = arrayOfNulls<String>(10)

      init {
        // Fills the string table from length-prefixed chunks, first with key 54, then with key 34.
        var count = 0
        var data = ""
        var length = data.length
        // The first chunk of each part has a fixed length (33 here, 60 for the second part); every
        // later chunk is preceded by one character whose code gives its length.
        var chunkLength = '!'.code
        // Starts at -1 because each step first advances past a length character, so the first
        // chunk begins at index 0.
        var offset = -1
        var chunkKey = 54
        var lastPart = false
        while (true) {
          if (data.isEmpty()) break
          // count has no bound here; more than 10 chunks across both parts would overrun
          // encodedStrings.
          offset++
          encodedStrings[count++] = decodeChunk(data.substring(offset, offset + chunkLength), chunkKey)
          offset += chunkLength
          // More data remains: read the next chunk's length from the character at offset, and the
          // next pass of the loop steps past that character.
          if (offset < length) {
            chunkLength = data[offset].code
            continue
          }
          // Filling stops only after the second part is used up; after the first part, the lines
          // below reset the state for the second.
          if (lastPart) {
            break
          }
          data = ""
          length = data.length
          chunkLength = '<'.code
          offset = -1
          chunkKey = 34
          lastPart = true
        }
      }

      // Visits each project session in turn. A true flag from linkedFlag ends the pass before any
      // session is handled. Every guarded call turns a failure into a Throwable from
      // throwableSite, which is then thrown.
      override fun run() {
        // Passed to every call site; its low 32 bits, from key.toInt(), are the key given to
        // decodeString.
        val key = 4486813397885L
        val siteKey = 4009541886638342519L
        val sessions: Iterable<ClientProjectSession> = ClientSessionsManager.getProjectSessions(project, false)
        // Computed once before the loop; linkedFlag yields false whenever linking or invocation
        // fails, so such a failure lets the pass run normally.
        val flag: Boolean = linkedFlag(3491801100444542658L, key)
        for (session in sessions) {
          val clientId: ClientId? = session.clientId
          if (flag) {
            return
          }
          // A null service selects the branch below, which runs the same checks without switching
          // the client id.
          val service: ClientIdService? = try {
            ClientId.cachedService
          } catch (e: Throwable) {
            throw throwableSite(4, e, siteKey, key)
          }

          if (service != null) {
            // Runs the check with the session's client id set, restoring the previous one afterwards.
            val valid: Boolean = try {
              service.isValid(clientId)
            } catch (e: Throwable) {
              // If building the wrapper throws, that failure becomes the input to the second call
              // site, so this catch ends by throwing in either case.
              val wrapped: Throwable = try {
                throwableSite(5, e, siteKey, key)
              } catch (failure: Throwable) {
                failure
              }
              throw throwableSite(6, wrapped, siteKey, key)
            }

            // A valid id is installed as its string value; an invalid one is traced and replaced
            // by null, so the checks then run with no client id set.
            val newId: String? = if (valid) {
              try {
                clientId?.value
              } catch (e: Throwable) {
                throw throwableSite(6, e, siteKey, key)
              }
            } else {
              val clientIdLogger: Logger = ClientId.clientIdLogger
              val traceEnabled: Boolean = try {
                !flag && clientIdLogger.isTraceEnabled()
              } catch (e: Throwable) {
                throw throwableSite(7, e, siteKey, key)
              }
              if (traceEnabled) {
                // The message places the client id between two decoded strings and appends a
                // freshly filled-in Throwable, so the trace records the current call stack.
                clientIdLogger.trace(
                  StringBuilder()
                    .append(
                      decodeString(
                        -1427352300 + -(-6511).toChar().code,
                        -1427352300 + -(-5553).toChar().code,
                        key.toInt()
                      )
                    )
                    .append(clientId)
                    .append(
                      decodeString(
                        -1427352300 + -(-6510).toChar().code,
                        1427483370 - (-5394).toChar().code,
                        key.toInt()
                      )
                    )
                    .append(Throwable().fillInStackTrace())
                    .toString()
                )
              }

              null
            }

            // Saved before the switch and put back in the finally block, so the previous id
            // returns even if the block or its logging throws.
            val backupId: String? = service.clientIdValue
            try {
              service.clientIdValue = newId
              val logger: Logger = Logger.getInstance(ClientSessionsManager::class.java)
              // Any throwable inside, including a ClassCastException for a session that is not a
              // GuestProjectSession, ends only this session's handling; it becomes a failed Result
              // and is passed to getOrLogException.
              val result: Result<Unit> = runCatching {
                val guestSession: GuestProjectSession = session as GuestProjectSession
                val hostManager: UnattendedHostManager = UnattendedHostManager.getInstance()
                val unattendedMode: Boolean = try {
                  hostManager.isUnattendedMode
                } catch (e: Throwable) {
                  val wrapped: Throwable = try {
                    throwableSite(9, e, siteKey, key)
                  } catch (failure: Throwable) {
                    failure
                  }
                  throw throwableSite(10, wrapped, siteKey, key)
                }
                // isUnderControllerClientId is queried only when unattended mode is on; when both
                // hold, the session keeps its current read-only mode untouched.
                val underController: Boolean = !flag && unattendedMode && try {
                  hostManager.isUnderControllerClientId()
                } catch (e: Throwable) {
                  throw throwableSite(10, e, siteKey, key)
                }
                if (underController) {
                  return@runCatching
                }

                // Read when the Runnable runs, so several queued events all see the latest list.
                val users: Collection<RdUserModel> = userManager.users
                if (!flag) {
                  val tooManyUsers: Boolean = try {
                    // The test is strictly greater than 100: with 101 users the session becomes
                    // read-only with TooManyUser, while with exactly 100 it falls through and its
                    // read-only mode is cleared.
                    users.size > 100
                  } catch (e: Throwable) {
                    val wrapped: Throwable = try {
                      throwableSite(13, e, siteKey, key)
                    } catch (failure: Throwable) {
                      failure
                    }
                    throw throwableSite(14, wrapped, siteKey, key)
                  }
                  if (tooManyUsers) {
                    try {
                      BackendPerformanceHost.logger.error(
                        decodeString(
                          -1427352300 + -(-6523).toChar().code,
                          1427352300 + (-2746).toChar().code,
                          key.toInt()
                        )
                      )
                      // Set after the error is logged; return@runCatching then skips the clearing
                      // at the end of the block.
                      guestSession.solution.readonlyMode.value = ReadonlyModeReasons.TooManyUser
                    } catch (e: Throwable) {
                      throw throwableSite(14, e, siteKey, key)
                    }
                    return@runCatching
                  }
                  try {
                    BackendPerformanceHost.logger.info(
                      decodeString(
                        -1427352300 + -(-6522).toChar().code,
                        1427483370 - (-9520).toChar().code,
                        key.toInt()
                      )
                    )
                  } catch (e: Throwable) {
                    throw throwableSite(14, e, siteKey, key)
                  }
                }

                // Clears any read-only reason for this session, including a TooManyUser set by an
                // earlier pass when the count was higher.
                guestSession.solution.readonlyMode.value = null
              }
              result.getOrLogException(logger)
            } finally {
              service.clientIdValue = backupId
            }
          } else {
            // Same steps as the branch above, but run under whatever client id is current, since
            // no service is there to switch it.
            val logger: Logger = Logger.getInstance(ClientSessionsManager::class.java)
            val result: Result<Unit> = runCatching {
              val guestSession: GuestProjectSession = session as GuestProjectSession
              val hostManager: UnattendedHostManager = UnattendedHostManager.getInstance()
              val unattendedMode: Boolean = try {
                hostManager.isUnattendedMode
              } catch (e: Throwable) {
                val wrapped: Throwable = try {
                  throwableSite(16, e, siteKey, key)
                } catch (failure: Throwable) {
                  failure
                }
                throw throwableSite(17, wrapped, siteKey, key)
              }
              val underController: Boolean = !flag && unattendedMode && try {
                hostManager.isUnderControllerClientId()
              } catch (e: Throwable) {
                throw throwableSite(17, e, siteKey, key)
              }
              if (underController) {
                return@runCatching
              }

              val users: Collection<RdUserModel> = userManager.users
              if (!flag) {
                val tooManyUsers: Boolean = try {
                  users.size > 100
                } catch (e: Throwable) {
                  val wrapped: Throwable = try {
                    throwableSite(20, e, siteKey, key)
                  } catch (failure: Throwable) {
                    failure
                  }
                  throw throwableSite(21, wrapped, siteKey, key)
                }
                if (tooManyUsers) {
                  try {
                    BackendPerformanceHost.logger.error(
                      decodeString(
                        -1427352300 + -(-6513).toChar().code,
                        1427483370 - (-17045).toChar().code,
                        key.toInt()
                      )
                    )
                    guestSession.solution.readonlyMode.value = ReadonlyModeReasons.TooManyUser
                  } catch (e: Throwable) {
                    throw throwableSite(21, e, siteKey, key)
                  }
                  return@runCatching
                }
                try {
                  BackendPerformanceHost.logger.info(
                    decodeString(
                      -1427352300 + -(-6512).toChar().code,
                      -1427483370 - -(-5868).toChar().code,
                      key.toInt()
                    )
                  )
                } catch (e: Throwable) {
                  throw throwableSite(21, e, siteKey, key)
                }
              }

              guestSession.solution.readonlyMode.value = null
            }
            result.getOrLogException(logger)
          }

          if (flag) {
            break
          }
        }
      }

      private fun identityThrowable(e: Throwable): Throwable {
        return e
      }

      // XORs each character with chunkKey xor a mask that repeats every seven positions; with
      // chunkKey 54 at position 1, the mask 27 gives 54 xor 27 = 45. The do-while reads index 0
      // before testing the size, so an empty chunk throws ArrayIndexOutOfBoundsException.
      private fun decodeChunk(chunk: String, chunkKey: Int): String {
        val chars: CharArray = chunk.toCharArray()
        var position = 0
        do {
          val mask: Int = when (position % 7) {
            0 -> 49
            1 -> 27
            2 -> 101
            3 -> 27
            4 -> 105
            5 -> 46
            else -> 87
          }
          chars[position] = (chars[position].code xor (chunkKey xor mask)).toChar()
          position++
        } while (position < chars.size)
        return String(chars).intern()
      }

      // Decodes the chosen slot once and caches the result; a missing encoded string yields an
      // empty result that is not cached. Two running byte keys, one for even positions and one for
      // odd, decode the characters separately.
      private fun decodeString(index: Int, mask: Int, key: Int): String {
        // Kotlin infix calls bind left to right, so this is ((index xor key) xor 0x5DFA) and
        // 0xFFFF.
        val slot: Int = index xor key xor 0x5DFA and 0xFFFF
        if (this.decodedCache[slot] == null) {
          val c: CharArray = (this.encodedStrings[slot] ?: return "").toCharArray()
          // The shift is taken from the first character before that character is itself decoded at
          // position 0.
          val shift: Int = this.decodeKey(c[0].code and 0xFF)
          // Low byte of mask xor key, lowered by the shift and wrapped into 0..255; for example, a
          // low byte of 10 with a shift of 30 gives -20, which becomes 236.
          var evenKey: Int = mask xor key and 0xFF
          evenKey -= shift
          if (evenKey < 0) {
            evenKey += 256
          }

          // The second byte of mask xor key is lowered and wrapped the same way.
          var oddKey: Int = mask xor key and 0xFFFF
          oddKey = oddKey ushr 8
          oddKey -= shift
          if (oddKey < 0) {
            oddKey += 256
          }

          for (position in c.indices) {
            val ch: Char = c[position]
            if (position % 2 == 0) {
              c[position] = (ch.code xor evenKey).toChar()
              // Keys chain: the next key is the decoded byte xor the old key rotated left by five
              // bits within a byte, so one wrong early character corrupts every later one of the
              // same parity.
              evenKey = c[position].code and 0xFF xor (evenKey shl 5 or (evenKey ushr 3))
              evenKey = evenKey and 0xFF
            } else {
              c[position] = (ch.code xor oddKey).toChar()
              oddKey = c[position].code and 0xFF xor (oddKey shl 5 or (oddKey ushr 3))
              oddKey = oddKey and 0xFF
            }
          }

          this.decodedCache[slot] = String(c).intern()
        }

        return this.decodedCache[slot]!!
      }

      // Looks up a byte value in the table below; any input outside 0..255 keeps the initial 8,
      // and the caller masks its argument to one byte.
      private fun decodeKey(value: Int): Int {
        var i = 8
        when (value) {
          0 -> i = 85
          1 -> i = 160
          2 -> i = 249
          3 -> i = 146
          4 -> i = 223
          5 -> i = 128
          6 -> i = 6
          7 -> i = 158
          8 -> i = 88
          9 -> i = 129
          10 -> i = 95
          11 -> i = 245
          12 -> i = 102
          13 -> i = 214
          14 -> i = 70
          15 -> i = 190
          16 -> i = 87
          17 -> i = 123
          18 -> i = 79
          19 -> i = 231
          20 -> i = 155
          21 -> i = 119
          22 -> i = 2
          23 -> i = 68
          24 -> i = 200
          25 -> i = 154
          26 -> i = 141
          27 -> i = 65
          28 -> i = 209
          29 -> i = 130
          30 -> i = 82
          31 -> i = 121
          32 -> i = 139
          33 -> i = 166
          34 -> i = 96
          35 -> i = 90
          36 -> i = 71
          37 -> i = 49
          38 -> i = 132
          39 -> i = 94
          40 -> i = 174
          41 -> i = 228
          42 -> i = 138
          43 -> i = 120
          44 -> i = 161
          45 -> i = 239
          46 -> i = 185
          47 -> i = 91
          48 -> i = 136
          49 -> i = 142
          50 -> i = 202
          51 -> i = 194
          52 -> i = 63
          53 -> i = 106
          54 -> i = 173
          55 -> i = 184
          56 -> i = 151
          57 -> i = 208
          58 -> i = 220
          59 -> i = 203
          60 -> i = 224
          61 -> i = 58
          62 -> i = 24
          63 -> i = 103
          64 -> i = 40
          65 -> i = 75
          66 -> i = 21
          67 -> i = 100
          68 -> i = 229
          69 -> i = 113
          70 -> i = 81
          71 -> i = 33
          72 -> i = 44
          73 -> i = 32
          74 -> i = 236
          75 -> i = 201
          76 -> i = 19
          77 -> i = 237
          78 -> i = 248
          79 -> i = 15
          80 -> i = 42
          81 -> i = 165
          82 -> i = 225
          83 -> i = 57
          84 -> i = 246
          85 -> i = 98
          86 -> i = 14
          87 -> i = 221
          88 -> i = 181
          89 -> i = 157
          90 -> i = 97
          91 -> i = 211
          92 -> i = 152
          93 -> i = 105
          94 -> i = 0
          95 -> i = 153
          96 -> i = 60
          97 -> i = 235
          98 -> i = 78
          99 -> i = 29
          100 -> i = 76
          101 -> i = 218
          102 -> i = 7
          103 -> i = 164
          104 -> i = 156
          105 -> i = 219
          106 -> i = 114
          107 -> i = 59
          108 -> i = 5
          109 -> i = 198
          110 -> i = 11
          111 -> i = 238
          112 -> i = 56
          113 -> i = 149
          114 -> i = 12
          115 -> i = 50
          116 -> i = 84
          117 -> i = 227
          118 -> i = 189
          119 -> i = 9
          120 -> i = 28
          121 -> i = 254
          122 -> i = 64
          123 -> i = 1
          124 -> i = 83
          125 -> i = 35
          126 -> i = 93
          127 -> i = 92
          128 -> i = 86
          129 -> i = 168
          130 -> i = 54
          131 -> i = 186
          132 -> i = 39
          133 -> i = 140
          134 -> i = 13
          135 -> i = 99
          136 -> i = 197
          137 -> i = 159
          138 -> i = 110
          139 -> i = 109
          140 -> i = 31
          141 -> i = 240
          142 -> i = 215
          143 -> i = 30
          144 -> i = 196
          145 -> i = 233
          146 -> i = 188
          147 -> i = 72
          148 -> i = 51
          149 -> i = 118
          150 -> i = 45
          151 -> i = 131
          152 -> i = 148
          153 -> i = 206
          154 -> i = 26
          155 -> i = 252
          156 -> i = 243
          157 -> i = 25
          158 -> i = 48
          159 -> i = 207
          160 -> i = 61
          161 -> i = 241
          162 -> i = 193
          163 -> i = 147
          164 -> i = 43
          165 -> i = 232
          166 -> i = 175
          167 -> i = 183
          168 -> i = 205
          169 -> i = 169
          170 -> i = 250
          171 -> i = 180
          172 -> i = 135
          173 -> i = 47
          174 -> i = 22
          175 -> i = 41
          176 -> i = 122
          177 -> i = 23
          178 -> i = 27
          179 -> i = 74
          180 -> i = 53
          181 -> i = 38
          182 -> i = 244
          183 -> i = 101
          184 -> i = 143
          185 -> i = 217
          186 -> i = 37
          187 -> i = 111
          188 -> i = 18
          189 -> i = 3
          190 -> i = 144
          191 -> i = 176
          192 -> i = 222
          193 -> i = 17
          194 -> i = 62
          195 -> i = 116
          196 -> i = 112
          197 -> i = 213
          198 -> i = 80
          199 -> i = 150
          200 -> i = 126
          201 -> i = 117
          202 -> i = 133
          203 -> i = 162
          204 -> i = 127
          205 -> i = 210
          206 -> i = 55
          207 -> i = 66
          208 -> i = 172
          209 -> i = 226
          210 -> i = 179
          211 -> i = 77
          212 -> i = 191
          213 -> i = 34
          214 -> i = 212
          215 -> i = 171
          216 -> i = 16
          217 -> i = 192
          218 -> i = 195
          219 -> i = 69
          220 -> i = 170
          221 -> i = 36
          222 -> i = 115
          223 -> i = 234
          224 -> i = 10
          225 -> i = 46
          226 -> i = 134
          227 -> i = 204
          228 -> i = 137
          229 -> i = 242
          230 -> i = 125
          231 -> i = 255
          232 -> i = 20
          233 -> i = 108
          234 -> i = 73
          235 -> i = 89
          236 -> i = 251
          237 -> i = 67
          238 -> i = 52
          239 -> i = 163
          240 -> i = 167
          241 -> i = 124
          242 -> i = 104
          243 -> i = 4
          244 -> i = 247
          245 -> i = 230
          246 -> i = 178
          247 -> i = 145
          248 -> i = 182
          249 -> i = 187
          250 -> i = 199
          251 -> i = 107
          252 -> i = 253
          253 -> i = 216
          254 -> i = 177
          255 -> i = 8
        }

        return i
      }

      // Links call site 0 on first use and evaluates it.
      private fun linkedFlag(p0: Long, p1: Long): Boolean {
        // Cell 0 keeps the outcome of the first link attempt; a LinkageError is stored rather than
        // thrown, so later calls reuse it instead of relinking.
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(0)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(
              0,
              CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()),
              null
            )
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(0, null, error)
          }
        }
        // Because this is inside runCatching, a stored linkage error rethrown by get(), a failed
        // cast or a failing target all yield false.
        return runCatching { (linked.get() as CallSite).target.invokeExact(p0, p1) as Boolean }.getOrDefault(false)
      }

      // Resolves a static method of RdModelBootstrap with the bootstrap shape once and keeps it in
      // cell 1. failure turns reflective exceptions into matching LinkageErrors, and get()
      // rethrows any stored error on every call.
      private fun bootstrapHandle(): MethodHandle {
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(1)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(
              1,
              MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "", bootstrapType()),
              null
            )
          } catch (error: ReflectiveOperationException) {
            CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(1, null, error)
          }
        }
        return linked.get() as MethodHandle
      }

      // The (Lookup, String, MethodType) -> CallSite shape, matching the three arguments that site
      // passes on.
      private fun bootstrapType(): MethodType {
        val parameters: Array<Class<*>> =
          arrayOf(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
      }

      // The (long, long) -> boolean shape; site checks the linked target's type against it.
      private fun flagType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf(Long::class.java, Long::class.java)
        return MethodType.methodType(Boolean::class.java, parameters)
      }

      // Links the given cell's call site on first use and returns the throwable it produces.
      private fun throwableSite(cell: Int, p0: Any, p1: Long, p2: Long): Throwable {
        // Callers pass cells from 4 to 21; the array holds 22 entries, so cell 22 or above throws
        // IndexOutOfBoundsException.
        var linked: CallSiteLinkage? = CallSiteLinkage.cells.get(cell)
        if (linked == null) {
          linked = try {
            CallSiteLinkage.keep(
              cell,
              CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()),
              null
            )
          } catch (error: LinkageError) {
            CallSiteLinkage.keep(cell, null, error)
          }
        }
        // A stored linkage error is thrown here by get() instead of being returned, so the
        // caller's throw statement is never reached and that error propagates instead.
        return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as Throwable
      }

      // (Object, long, long) -> Throwable, matching what each caller passes: the caught exception
      // and the two keys.
      private fun throwableSiteType(): MethodType {
        val parameters: Array<Class<*>> = arrayOf(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(Throwable::class.java, parameters)
      }
    })
  }

  /**
   * Holds either a linked value or the LinkageError from linking it, so a failure is recorded once
   * and replayed to every later caller.
   */
  private class CallSiteLinkage private constructor(value: Any?, error: LinkageError?) {
    val value: Any? = value
    val error: LinkageError? = error

    fun get(): Any? {
      // Rethrows the same error instance each time.
      if (this.error != null) {
        throw this.error
      } else {
        return this.value
      }
    }

    companion object {
      /**
       * Shared by every Runnable of every listener instance; only the first outcome stored per
       * cell is kept.
       */
      val cells: AtomicReferenceArray<CallSiteLinkage> = AtomicReferenceArray<CallSiteLinkage>(22)

      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
        // compareAndSet keeps whichever outcome was stored first; a caller that loses the race
        // gets the winner's entry back, not its own.
        cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
        return cells.get(cell)
      }

      /**
       * Calls the bootstrap handle with lookup, name and expected type, and requires a CallSite
       * whose target type equals that expected type, arguments[2].
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
        try {
          val site: Any? = bootstrap.invokeWithArguments(*arguments)
          if (site !is CallSite) {
            throw ClassCastException()
          } else if (site.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          } else {
            return site
          }
        } catch (error: Error) {
          // Errors pass through unchanged. Anything else, including the ClassCastException and
          // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError, a
          // LinkageError, which is what callers catch.
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }

      /**
       * Returns a LinkageError cause as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException become IllegalAccessError,
       * NoSuchMethodError and NoSuchFieldError, and any other kind becomes
       * IncompatibleClassChangeError.
       */
      fun failure(error: ReflectiveOperationException): LinkageError {
        val cause: Throwable? = error.cause
        if (cause is LinkageError) {
          return cause
        } else {
          var result: LinkageError = IncompatibleClassChangeError(error.message)
          if (error is IllegalAccessException) {
            result = IllegalAccessError(error.message)
          }

          if (error is NoSuchMethodException) {
            result = NoSuchMethodError(error.message)
          }

          if (error is NoSuchFieldException) {
            result = NoSuchFieldError(error.message)
          }

          // The cause is the original cause when one exists, else the exception itself; for
          // example, a NoSuchMethodException without a cause gives a NoSuchMethodError whose cause
          // is that exception.
          result.initCause(if (cause != null) cause else error)
          return result
        }
      }
    }
  }
}
