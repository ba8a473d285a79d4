/*
 * Decides whether one guest may connect, and ties that decision to one of the guest's wires. Each
 * call to acceptWire records the wire, makes the first socket or QUIC wire active, and starts at
 * most one access request. That request is answered either by the unattended-host policy or by a
 * host notification. The resulting ConnectionState flows through stateFuture into
 * completeHandshake, which completes handshakeFuture once with the chosen wire, and every
 * acceptWire caller maps that shared result to its own status. Terminating the lifetime, through
 * terminate or a failed handshake, closes the active wire.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ui.AccessNotification
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchLongBackground
import com.jetbrains.rd.platform.codeWithMe.network.quic.QuicStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.ICodeWithMeWire
import com.jetbrains.rd.platform.codeWithMe.protocol.SocketStreamTransport
import com.jetbrains.rd.platform.codeWithMe.protocol.WireConnectStatus
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.clientscope.CertificateIdentity
import com.jetbrains.rdserver.clientscope.GuestAccessSettings
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.future.await
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Handles wire acceptance for a single guest.
 */
class GuestWireAcceptor(
  val project: Project,
  val guestInfo: CertificateIdentity,
  private val isUnattendedMode: Boolean
) {
  private val guestId = guestInfo.clientId
  private val guestName = guestInfo.commonName

  /**
   * Owns the acceptor's cleanup; terminating it runs the onTermination block registered in init,
   * which closes the active wire.
   */
  private val lifetime = LifetimeDefinition()
  /**
   * Completed once with the access decision; completeHandshake reads it through the thenAccept
   * callback, or directly from acceptWire when a supported wire arrives after the decision.
   */
  private val stateFuture = CompletableFuture<ConnectionState>()

  // Completes with the wire and the state used for the guest's handshake
  val handshakeFuture = CompletableFuture<Pair<ICodeWithMeWire, ConnectionState>>()
  /**
   * Every wire passed to acceptWire, in arrival order, including unsupported ones; its first
   * element is the fallback when no supported wire has become active.
   */
  private val allWires = mutableListOf<ICodeWithMeWire>()

  /**
   * Guards launchAcceptCoroutine so that repeated acceptWire calls issue only one access request.
   */
  private val guestConnectionStarted = AtomicBoolean(false)

  // Becomes non-null after accepting the wire
  private var activeWire: ICodeWithMeWire? = null

  init {
    // Runs on whichever thread completes stateFuture, using the active wire if there is one and
    // otherwise the first registered wire.
    stateFuture.thenAccept { state ->
      completeHandshake(state)
    }

    lifetime.onTermination {
      // Clears the field before closing, so later reads never see a wire that is being closed.
      activeWire?.apply {
        activeWire = null
        close()
      }
    }

    // An exceptional handshake tears the acceptor down; a normal completion leaves the lifetime
    // running until terminate is called.
    handshakeFuture.handle { _, ex ->
      if (ex != null) {
        lifetime.terminate()
      }

      return@handle
    }
  }

  fun getGuestId(): String = guestId
  fun getGuestName(): String = guestName

  /**
   * Terminates the lifetime of the wire acceptor.
   */
  fun terminate() {
    lifetime.terminate()
  }

  /**
   * Complete the handshake with the given [state] if there's something to complete.
   */
  private fun completeHandshake(state: ConnectionState) {
    val key = 71394875054525L.toInt()
    // Nothing to do once the handshake future is completed
    if (handshakeFuture.isDone) return
    // Falls back to the first registered wire when no wire has been accepted
    val activeWire = activeWire ?: allWires.first()

    // Needs at least one wire in allWires, because first() throws on an empty list. Example: an
    // unsupported wire W1 arrives first and the decision completes, so W1 is chosen. A later
    // socket wire W2 then becomes active, but the handshake is already done, so W2's future
    // reports Failure.
    val wireId = activeWire.id
    logger.debug(decodeString(-366340650 - -(-16873).toChar().code, 366340650 - (-9820).toChar().code, key) + wireId +
                 decodeString(-366340650 - -(-16874).toChar().code, 366340650 - (-7191).toChar().code, key) + guestId)
    // complete has no effect once the future is done, so the isDone check above only saves work,
    // and the first completer's wire wins.
    handshakeFuture.complete(activeWire to state)
  }

  /**
   * Produces the access decision as a future of ConnectionState; in unattended mode the unattended
   * host manager decides without showing anything to the host.
   */
  private fun requestGuestAccess(guestInfo: CertificateIdentity): CompletableFuture<ConnectionState> {
    val key = 22112050181233L.toInt()
    if (isUnattendedMode) {
      val accepted = UnattendedHostManager.getInstance().shouldAutomaticallyAcceptGuest(project, guestInfo)
      logger.info(decodeString(1558553370 - 25847, -1558553370 - -16193, key) + guestId +
                  decodeString(1558553370 - 25848, -1558553370 - -24709, key) + accepted)
      return accepted
    }
    else {
      // Ask the host through an access notification
      val settings = GuestAccessSettings.getInstance(project)

      // Any answer other than true, including null, becomes DISCONNECTED; the notification is
      // bound to the eternal lifetime, not to this acceptor's lifetime.
      return AccessNotification.showNewAccessNotification(project,
                                                          Lifetime.Eternal,
                                                          guestInfo.clientId,
                                                          guestInfo.fingerprint,
                                                          settings.getFingerprint(guestInfo.commonName))
        .thenApply { accepted -> if (accepted == true) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED }
    }
  }

  // Launch guest connection request
  private fun launchAcceptCoroutine(guestInfo: CertificateIdentity) {
    // Start launching guest connection only once
    if (!guestConnectionStarted.compareAndSet(false, true)) return
    // Runs on the project's lifetime so the caller is not blocked; if the request future fails,
    // await throws and stateFuture is never completed here.
    project.lifetime.launchLongBackground {
      stateFuture.complete(requestGuestAccess(guestInfo).await())
    }
  }

  /**
   * Only socket and QUIC transports may become active; a wire with any other transport is still
   * recorded in allWires.
   */
  private fun isSupportedTransport(wire: ICodeWithMeWire): Boolean {
    return when (wire.streamTransport) {
      is SocketStreamTransport -> true
      is QuicStreamTransport -> true
      else -> false
    }
  }

  /**
   * Registers the guest's wire; the first supported wire becomes the active one.
   * The [guestIdentity] is used to request access for the guest.
   */
  fun acceptWire(wire: ICodeWithMeWire, guestIdentity: CertificateIdentity): CompletableFuture<WireConnectStatus> {
    val key = 51808190752820L.toInt()
    // Only the first supported wire is stored as active
    if (isSupportedTransport(wire) && activeWire == null) {
      logger.debug(decodeString(-1999734990 - 21711, -1999734990 - 6534, key) + wire.id +
                   decodeString(-1999734990 - 21702, -1999734990 - 16596, key))
      activeWire = wire

      // The access request may already have finished before a wire was accepted
      if (stateFuture.isDone) {
        // When the decision is already known, the thenAccept callback has normally completed the
        // handshake and this call returns at once; it completes the handshake here only if that
        // callback has not yet done so.
        completeHandshake(stateFuture.get())
      }
    }

    synchronized(allWires) {
      allWires += wire
    }
    logger.debug(decodeString(-1999734990 - 21700, 1999734990 + 16660, key) + wire.id +
                 decodeString(-1999734990 - 21699, 1999734990 + 7251, key) + guestId)

    // Called after the wire is added, so a decision that completes immediately always finds a wire
    // in allWires.
    launchAcceptCoroutine(guestIdentity)
    // Each caller gets its own derived future. BindingResult requires that the handshake chose
    // this very wire (identity comparison) with the state CONNECTED. A different wire, a
    // DISCONNECTED decision or a failed handshake (result is null) all give Failure. Example: with
    // socket wire A then QUIC wire B, A is active, so A's future gives BindingResult and B's gives
    // Failure.
    return handshakeFuture.handle { result, _ ->
      if (result?.first === wire && result.second == ConnectionState.CONNECTED) WireConnectStatus.BindingResult else WireConnectStatus.Failure
    }
  }

  companion object {
    /**
     * Filled once when the companion object initialises; decodeString reads entries from it by
     * index.
     */
    private val encodedStrings: Array<String?> = unpackStringTable()
    /**
     * Cache of unmasked strings, filled lazily by decodeString and shared by all instances.
     */
    private val decodedStrings = arrayOfNulls<String>(16)

    private val logger: Logger = Logger.getInstance(GuestWireAcceptor::class.java)

    // Builds the masked string table from two length-prefixed chunk sequences
    private fun unpackStringTable(): Array<String?> {
      // unpackChunks returns the next free slot, so the second call continues where the first
      // stopped.
      val table = arrayOfNulls<String>(16)
      var count = unpackChunks("", 14, 71, table, 0)
      count = unpackChunks("", 4, 33, table, count)
      return table
    }

    /**
     * Splits data into chunks: the first has firstLength chars, and each later one is preceded by
     * one char whose code is its length. Each char is XORed with key and with a mask chosen by its
     * position within the chunk, then the chunk is interned into the next slot of table.
     */
    private fun unpackChunks(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      if (data.isEmpty()) return start
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = data.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          // Example: position 8 in a chunk gives 8 % 7 = 1, so chunkMask returns 78 and the char
          // is XORed with key xor 78.
          chars[index] = (chars[index].code xor (key xor chunkMask(index))).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        // Stops once the offset reaches or passes the end of data, returning the slot after the
        // last one written.
        if (offset >= data.length) return count
        // Each following chunk is preceded by its length
        length = data[offset].code
        offset++
      }
    }

    /**
     * Cycles through seven masks, so positions 0 and 7 of a chunk share one mask.
     */
    private fun chunkMask(index: Int): Int = when (index % 7) {
      0 -> 46
      1 -> 78
      2 -> 114
      3 -> 96
      4 -> 117
      5 -> 120
      else -> 89
    }

    // Returns the table entry selected by [id], unmasking and caching it on first use
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Selects the table slot from id, key and a fixed constant, keeping only the low 16 bits.
      val index = (id xor key xor 0x4a50) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        // The low byte of the first masked char, passed through substitute, gives the shift that
        // is taken from both running keys.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = seed xor key
        // Even positions start from the low byte of seed xor key and odd positions from the next
        // byte. Subtracting the shift wraps into 0..255: for example, 10 minus a shift of 20 gives
        // -10, which becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three and mixes in the char just unmasked, so each
            // char's key depends on all earlier chars of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls for the same slot skip the unmasking and return the stored string
        // whatever seed they pass.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Maps each byte 0..254 to a shift value; any other input, including 255, gives 237.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 230
      1 -> 254
      2 -> 93
      3 -> 166
      4 -> 0
      5 -> 159
      6 -> 55
      7 -> 116
      8 -> 242
      9 -> 250
      10 -> 121
      11 -> 247
      12 -> 120
      13 -> 143
      14 -> 197
      15 -> 136
      16 -> 34
      17 -> 90
      18 -> 83
      19 -> 226
      20 -> 134
      21 -> 40
      22 -> 4
      23 -> 239
      24 -> 102
      25 -> 88
      26 -> 122
      27 -> 18
      28 -> 246
      29 -> 249
      30 -> 194
      31 -> 236
      32 -> 221
      33 -> 85
      34 -> 140
      35 -> 113
      36 -> 21
      37 -> 115
      38 -> 96
      39 -> 71
      40 -> 147
      41 -> 56
      42 -> 51
      43 -> 123
      44 -> 145
      45 -> 167
      46 -> 23
      47 -> 235
      48 -> 178
      49 -> 158
      50 -> 118
      51 -> 164
      52 -> 63
      53 -> 110
      54 -> 33
      55 -> 228
      56 -> 26
      57 -> 41
      58 -> 190
      59 -> 179
      60 -> 17
      61 -> 44
      62 -> 201
      63 -> 138
      64 -> 160
      65 -> 161
      66 -> 222
      67 -> 101
      68 -> 79
      69 -> 244
      70 -> 139
      71 -> 124
      72 -> 191
      73 -> 213
      74 -> 109
      75 -> 137
      76 -> 157
      77 -> 149
      78 -> 48
      79 -> 186
      80 -> 12
      81 -> 232
      82 -> 195
      83 -> 151
      84 -> 31
      85 -> 68
      86 -> 229
      87 -> 103
      88 -> 59
      89 -> 168
      90 -> 189
      91 -> 32
      92 -> 67
      93 -> 165
      94 -> 74
      95 -> 82
      96 -> 238
      97 -> 224
      98 -> 22
      99 -> 77
      100 -> 70
      101 -> 9
      102 -> 62
      103 -> 173
      104 -> 187
      105 -> 210
      106 -> 80
      107 -> 37
      108 -> 65
      109 -> 78
      110 -> 223
      111 -> 234
      112 -> 14
      113 -> 20
      114 -> 39
      115 -> 214
      116 -> 38
      117 -> 180
      118 -> 135
      119 -> 50
      120 -> 185
      121 -> 45
      122 -> 89
      123 -> 91
      124 -> 208
      125 -> 24
      126 -> 209
      127 -> 13
      128 -> 25
      129 -> 155
      130 -> 148
      131 -> 152
      132 -> 203
      133 -> 8
      134 -> 126
      135 -> 69
      136 -> 60
      137 -> 227
      138 -> 215
      139 -> 43
      140 -> 206
      141 -> 58
      142 -> 99
      143 -> 144
      144 -> 73
      145 -> 220
      146 -> 100
      147 -> 129
      148 -> 75
      149 -> 28
      150 -> 225
      151 -> 130
      152 -> 241
      153 -> 177
      154 -> 207
      155 -> 202
      156 -> 192
      157 -> 170
      158 -> 231
      159 -> 141
      160 -> 94
      161 -> 156
      162 -> 128
      163 -> 107
      164 -> 64
      165 -> 16
      166 -> 184
      167 -> 125
      168 -> 131
      169 -> 119
      170 -> 66
      171 -> 204
      172 -> 153
      173 -> 54
      174 -> 72
      175 -> 133
      176 -> 132
      177 -> 248
      178 -> 30
      179 -> 127
      180 -> 106
      181 -> 245
      182 -> 35
      183 -> 162
      184 -> 6
      185 -> 27
      186 -> 10
      187 -> 146
      188 -> 2
      189 -> 219
      190 -> 252
      191 -> 52
      192 -> 105
      193 -> 46
      194 -> 112
      195 -> 97
      196 -> 142
      197 -> 182
      198 -> 200
      199 -> 181
      200 -> 108
      201 -> 29
      202 -> 150
      203 -> 76
      204 -> 218
      205 -> 57
      206 -> 233
      207 -> 47
      208 -> 172
      209 -> 11
      210 -> 95
      211 -> 15
      212 -> 240
      213 -> 53
      214 -> 104
      215 -> 176
      216 -> 86
      217 -> 98
      218 -> 243
      219 -> 169
      220 -> 163
      221 -> 117
      222 -> 7
      223 -> 199
      224 -> 111
      225 -> 198
      226 -> 5
      227 -> 193
      228 -> 3
      229 -> 92
      230 -> 174
      231 -> 183
      232 -> 255
      233 -> 212
      234 -> 253
      235 -> 84
      236 -> 114
      237 -> 251
      238 -> 42
      239 -> 49
      240 -> 61
      241 -> 1
      242 -> 188
      243 -> 216
      244 -> 171
      245 -> 36
      246 -> 154
      247 -> 205
      248 -> 87
      249 -> 217
      250 -> 175
      251 -> 196
      252 -> 19
      253 -> 211
      254 -> 81
      else -> 237
    }
  }
}
