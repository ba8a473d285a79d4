/*
 * Handles the events of one java.net.http WebSocket connection for an RdSocketClient. Open, text
 * and close events become tasks that run later on the IntelliJ application thread with
 * ModalityState.any(). Pings and pongs are optionally traced, binary frames are logged as
 * unexpected, and errors end the connection's lifetime and ask the client to retry with this
 * listener's attempt number. A pong zeroes the pongCount cell, which the listener's creator also
 * holds. Log texts come from a string table in the companion object that is decoded lazily and
 * cached, and several checks go through call sites that are linked on first use and kept in
 * Linkage.cells.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.openapi.application.ModalityState
import com.intellij.util.getApplication
import com.jetbrains.rd.ide.model.u
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.jvm.internal.Ref

/**
 * Built internally with four things: the client it reports to, an IntRef counter shared with its
 * creator, the lifetime of this one connection, and the attempt number it hands back to the client
 * on error.
 */
class RdWebSocketListener internal constructor(
    internal val client: RdSocketClient,
    internal val pongCount: Ref.IntRef,
    internal val lifetime: LifetimeDefinition,
    internal val attempt: Int
) : WebSocket.Listener {

    /**
     * Holds the string table shared by every listener instance. encodedStrings is filled once at
     * class load, and decodedStrings caches the plain text of each slot after its first use.
     */
    companion object {
        private val encodedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        // Unpacks the string table once when the class is loaded.
        init {
            // Thirteen slots, the same size as decodedStrings; count is the next free slot.
            val table = arrayOfNulls<String>(13)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // chunkLength is the size of the first chunk only. The size of each later chunk is
            // read from the character right after the previous chunk.
            var chunkLength = 9
            var pos = -1
            var key = 72
            var firstPass = true
            // Makes two passes over two packed strings, each with its own first chunk length and
            // key. Finishing the second string ends the loop.
            while (true) {
                if (packed.isEmpty()) break
                // pos sits on the length character between chunks, so it is moved past it before
                // the chunk is cut. Starting at -1 makes the first chunk begin at index 0.
                pos++
                val chunk = packed.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with key xor one of seven masks, chosen by the
                    // character's position mod 7, so position 7 reuses the mask of position 0.
                    val mask = when (j % 7) {
                        0 -> 106
                        1 -> 88
                        2 -> 95
                        3 -> 81
                        4 -> 29
                        5 -> 95
                        else -> 47
                    }
                    chunk[j] = (chunk[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chunk.size)
                // Interned so that equal entries share one instance.
                table[count++] = String(chunk).intern()
                pos += chunkLength
                // Any character left means another length-prefixed chunk follows; otherwise the
                // current packed string is done.
                if (pos < packedLength) {
                    chunkLength = packed[pos].code
                    continue
                }
                // After the second string the table is complete.
                if (!firstPass) {
                    break
                }
                // Switches to the second packed string, which has its own first chunk length and
                // key.
                firstPass = false
                packed = ""
                packedLength = "".length
                chunkLength = 6
                pos = -1
                key = 18
            }
            encodedStrings = table
            // Filled lazily by decodeString, one slot at a time.
            decodedStrings = arrayOfNulls(13)
        }

        private fun sameException(e: IllegalArgumentException): IllegalArgumentException {
            return e
        }

        // Decodes a table entry on first use and caches the result.
        private fun decodeString(slot: Int, key: Int, methodKey: Int): String {
            // The index is slot XOR methodKey XOR a fixed constant, kept to 16 bits. Callers pass
            // matching slot and methodKey pairs, and an index outside 0..12 throws
            // ArrayIndexOutOfBoundsException.
            val index = (slot xor methodKey xor 0x78a2) and 0xffff
            // A slot is decoded only on its first use. The cache is not synchronized, so two
            // threads may both decode the same slot, and the later write wins.
            if (decodedStrings[index] == null) {
                // A null table entry returns an empty string, and nothing is cached for it.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The low byte of the first encoded character picks a shift from a 256-entry
                // permutation. Masking with 0xff keeps the byte in 0..255, and the else branch
                // covers 255.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 128
                    1 -> 66
                    2 -> 86
                    3 -> 190
                    4 -> 40
                    5 -> 63
                    6 -> 214
                    7 -> 72
                    8 -> 135
                    9 -> 182
                    10 -> 227
                    11 -> 242
                    12 -> 188
                    13 -> 121
                    14 -> 129
                    15 -> 117
                    16 -> 57
                    17 -> 178
                    18 -> 221
                    19 -> 210
                    20 -> 119
                    21 -> 147
                    22 -> 122
                    23 -> 176
                    24 -> 107
                    25 -> 6
                    26 -> 109
                    27 -> 246
                    28 -> 120
                    29 -> 45
                    30 -> 211
                    31 -> 1
                    32 -> 203
                    33 -> 243
                    34 -> 165
                    35 -> 29
                    36 -> 148
                    37 -> 139
                    38 -> 49
                    39 -> 191
                    40 -> 245
                    41 -> 158
                    42 -> 137
                    43 -> 27
                    44 -> 184
                    45 -> 205
                    46 -> 215
                    47 -> 154
                    48 -> 81
                    49 -> 194
                    50 -> 192
                    51 -> 127
                    52 -> 189
                    53 -> 201
                    54 -> 83
                    55 -> 3
                    56 -> 102
                    57 -> 213
                    58 -> 202
                    59 -> 14
                    60 -> 164
                    61 -> 34
                    62 -> 198
                    63 -> 175
                    64 -> 163
                    65 -> 134
                    66 -> 157
                    67 -> 168
                    68 -> 61
                    69 -> 145
                    70 -> 130
                    71 -> 38
                    72 -> 251
                    73 -> 132
                    74 -> 55
                    75 -> 91
                    76 -> 21
                    77 -> 42
                    78 -> 35
                    79 -> 173
                    80 -> 238
                    81 -> 234
                    82 -> 5
                    83 -> 48
                    84 -> 166
                    85 -> 25
                    86 -> 133
                    87 -> 116
                    88 -> 229
                    89 -> 249
                    90 -> 41
                    91 -> 15
                    92 -> 253
                    93 -> 65
                    94 -> 206
                    95 -> 69
                    96 -> 79
                    97 -> 37
                    98 -> 183
                    99 -> 36
                    100 -> 82
                    101 -> 76
                    102 -> 18
                    103 -> 16
                    104 -> 196
                    105 -> 241
                    106 -> 131
                    107 -> 103
                    108 -> 60
                    109 -> 146
                    110 -> 167
                    111 -> 161
                    112 -> 237
                    113 -> 125
                    114 -> 209
                    115 -> 73
                    116 -> 84
                    117 -> 170
                    118 -> 71
                    119 -> 98
                    120 -> 151
                    121 -> 138
                    122 -> 47
                    123 -> 114
                    124 -> 96
                    125 -> 254
                    126 -> 143
                    127 -> 255
                    128 -> 68
                    129 -> 53
                    130 -> 0
                    131 -> 247
                    132 -> 44
                    133 -> 141
                    134 -> 180
                    135 -> 77
                    136 -> 8
                    137 -> 88
                    138 -> 225
                    139 -> 228
                    140 -> 155
                    141 -> 2
                    142 -> 160
                    143 -> 197
                    144 -> 186
                    145 -> 90
                    146 -> 28
                    147 -> 87
                    148 -> 101
                    149 -> 239
                    150 -> 195
                    151 -> 235
                    152 -> 204
                    153 -> 115
                    154 -> 149
                    155 -> 12
                    156 -> 56
                    157 -> 46
                    158 -> 93
                    159 -> 32
                    160 -> 124
                    161 -> 236
                    162 -> 179
                    163 -> 233
                    164 -> 62
                    165 -> 58
                    166 -> 94
                    167 -> 9
                    168 -> 89
                    169 -> 52
                    170 -> 152
                    171 -> 22
                    172 -> 64
                    173 -> 10
                    174 -> 20
                    175 -> 218
                    176 -> 174
                    177 -> 231
                    178 -> 126
                    179 -> 219
                    180 -> 11
                    181 -> 136
                    182 -> 106
                    183 -> 54
                    184 -> 217
                    185 -> 113
                    186 -> 30
                    187 -> 169
                    188 -> 156
                    189 -> 144
                    190 -> 39
                    191 -> 212
                    192 -> 75
                    193 -> 43
                    194 -> 23
                    195 -> 187
                    196 -> 85
                    197 -> 153
                    198 -> 199
                    199 -> 24
                    200 -> 250
                    201 -> 208
                    202 -> 230
                    203 -> 13
                    204 -> 108
                    205 -> 17
                    206 -> 240
                    207 -> 181
                    208 -> 78
                    209 -> 33
                    210 -> 123
                    211 -> 4
                    212 -> 224
                    213 -> 100
                    214 -> 26
                    215 -> 51
                    216 -> 97
                    217 -> 177
                    218 -> 185
                    219 -> 104
                    220 -> 19
                    221 -> 67
                    222 -> 74
                    223 -> 59
                    224 -> 95
                    225 -> 193
                    226 -> 207
                    227 -> 50
                    228 -> 172
                    229 -> 92
                    230 -> 112
                    231 -> 223
                    232 -> 140
                    233 -> 162
                    234 -> 7
                    235 -> 216
                    236 -> 31
                    237 -> 150
                    238 -> 111
                    239 -> 171
                    240 -> 99
                    241 -> 118
                    242 -> 222
                    243 -> 105
                    244 -> 142
                    245 -> 220
                    246 -> 226
                    247 -> 70
                    248 -> 248
                    249 -> 252
                    250 -> 159
                    251 -> 110
                    252 -> 200
                    253 -> 232
                    254 -> 80
                    else -> 244
                }
                // Both running keys start from key XOR methodKey. Its low byte feeds the even
                // positions and its second byte the odd positions, and each is reduced by shift
                // modulo 256.
                val mixed = key xor methodKey
                var evenKey = (mixed and 0xff) - shift
                // Wraps a negative difference back into 0..255. For example, a low byte of 10 with
                // a shift of 40 gives -30, which becomes 226.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd characters use separate running keys. After each character, its key
                // is rotated right by 3 bits within a byte and XORed with the character just
                // decoded, so each character depends on all earlier characters of the same parity.
                // For example, a key of 9 gives 1 from ushr 3 and 288 from shl 5; OR gives 289,
                // and masking gives 33 before the XOR.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stored interned, so later calls return this same instance.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }
    }

    /**
     * The open task runs later on the application thread under any modality, so an open modal
     * dialog does not hold it back. The default implementation then requests the first message.
     */
    override fun onOpen(webSocket: WebSocket) {
        getApplication().invokeLater(OpenTask(this, webSocket), ModalityState.any())
        super.onOpen(webSocket)
    }

    override fun onPing(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
        val l = 140203437059582L
        val guard = pingGuard(-1225795781845271465L, l)
        val logger = RdSocketClient.LOG
        // An IllegalArgumentException from the check is passed through pingCheckError, and the
        // exception that helper returns is thrown.
        val tracing = try {
            guard != null && logger.isTraceEnabled
        } catch (e: IllegalArgumentException) {
            throw pingCheckError(e, -1668329585390972331L, l)
        }
        if (tracing) {
            val decoded = try {
                if (message != null) Charsets.UTF_8.decode(message) else null
            } catch (e: IllegalArgumentException) {
                throw pingDecodeError(e, -1668329585390972331L, l)
            }
            // A null message is traced using a fixed fallback text from the string table instead.
            val payload: Any = decoded ?: decodeString(-1475373731, 1475352458, l.toInt())
            // The trace line is a fixed prefix from the table followed by the payload. The default
            // implementation afterwards requests the next message.
            logger.trace(decodeString(-1475373730, -1475375103, l.toInt()) + payload)
        }

        return super.onPing(webSocket, message)
    }

    override fun onPong(webSocket: WebSocket?, message: ByteBuffer?): CompletionStage<*>? {
        val l = 47935394365514L
        val guard = pongGuard(4848491275350446563L, l)
        // Each pong zeroes the shared counter before the guard call and tracing. The holder of the
        // same IntRef therefore sees the reply even if tracing later throws.
        pongCount.element = 0
        val logger = RdSocketClient.LOG
        // Same tracing rule as onPing: trace only when the guard is non-null and the log level
        // allows it. Failures are wrapped through pongCheckError.
        val tracing = try {
            guard != null && logger.isTraceEnabled
        } catch (e: IllegalArgumentException) {
            throw pongCheckError(e, 5002570166099754977L, l)
        }
        if (tracing) {
            val decoded = try {
                if (message != null) Charsets.UTF_8.decode(message) else null
            } catch (e: IllegalArgumentException) {
                throw pongDecodeError(e, 5002570166099754977L, l)
            }
            val payload: Any = decoded ?: decodeString(-735627029, 735610249, l.toInt())
            logger.trace(decodeString(-735627028, -735618027, l.toInt()) + payload)
        }

        return super.onPong(webSocket, message)
    }

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        val l = 37642439595240L
        val guard = textGuard(-7499825416840755903L, l)
        // When a guard is present, only complete messages are accepted. A partial frame (last
        // false) makes require throw IllegalArgumentException, and nothing is posted.
        if (guard != null) {
            val complete = try {
                last
            } catch (e: IllegalArgumentException) {
                throw textCheckError(e, -7940203848494388413L, l)
            }
            require(complete) { decodeString(1346235469, 1346235468, l.toInt()) }
        }
        // The text is turned into a String here because the task reads it later on the application
        // thread. The default implementation then requests the next message.
        getApplication().invokeLater(LogTextTask(this, data.toString()), ModalityState.any())
        return super.onText(webSocket, data, last)
    }

    override fun onBinary(webSocket: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        val l = 75364344917495L
        val guard = binaryGuard(-1228319193393349538L, l)
        // The log message puts the client's uri between two fixed fragments from the table. The
        // frame's bytes are never read.
        val uri = client.uri
        val msg: String =
            decodeString(553751900, 553761031, l.toInt()) + uri + decodeString(553751903, 553777383, l.toInt())
        // Binary frames are reported as errors on EAP, internal and test builds, otherwise as warnings.
        var severe = false
        // Without a guard the flag checks are skipped, and the message is always logged as a
        // warning.
        if (guard != null) {
            // The checks stop at the first true flag: EAP, then internal, then unit test mode. For
            // example, an internal non-EAP build never queries isUnitTestMode.
            severe = try {
                getApplication().isEAP
            } catch (e: IllegalArgumentException) {
                // A failure here passes through four helpers in turn, innermost first. Each
                // helper's result becomes the exception given to the next, and the outermost
                // result is thrown.
                throw unitTestCheckError(
                    internalBranchError(
                        internalCheckError(eapCheckError(e, -1670311972761955748L, l), -1670311972761955748L, l),
                        -1670311972761955748L, l
                    ),
                    -1670311972761955748L, l
                )
            }
            if (!severe) {
                severe = try {
                    getApplication().isInternal
                } catch (e: IllegalArgumentException) {
                    // Same chaining as above, but starting at internalCheckError, because the EAP
                    // step is already past.
                    throw unitTestCheckError(
                        internalBranchError(internalCheckError(e, -1670311972761955748L, l), -1670311972761955748L, l),
                        -1670311972761955748L, l
                    )
                }
            }
            if (!severe) {
                severe = try {
                    getApplication().isUnitTestMode
                } catch (e: IllegalArgumentException) {
                    throw unitTestCheckError(e, -1670311972761955748L, l)
                }
            }
        }

        // Each log call sends an IllegalArgumentException through its own helper and throws that
        // helper's result.
        if (severe) {
            try {
                RdSocketClient.LOG.error(msg)
            } catch (e: IllegalArgumentException) {
                throw errorLogError(e, -1670311972761955748L, l)
            }
        } else {
            try {
                RdSocketClient.LOG.warn(msg)
            } catch (e: IllegalArgumentException) {
                throw warnLogError(e, -1670311972761955748L, l)
            }
        }
        return super.onBinary(webSocket, data, last)
    }

    override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        // The connection's lifetime is terminated before the close task, which carries the status
        // code and reason, is queued on the application thread.
        lifetime.terminate()
        getApplication().invokeLater(CloseTask(this, statusCode, reason), ModalityState.any())
        return super.onClose(webSocket, statusCode, reason)
    }

    override fun onError(webSocket: WebSocket, ex: Throwable?) {
        val l = 80105913023857L
        // The lifetime is terminated and the failure is logged as a warning with the uri and the
        // throwable. Only after that is retry requested, using this listener's attempt number.
        lifetime.terminate()
        val logger = RdSocketClient.LOG
        val uri = client.uri
        logger.warn(decodeString(477955551, -477986118, l.toInt()) + uri, ex)
        client.retry(attempt)
        super.onError(webSocket, ex)
    }

    /**
     * On first use, links cell 0 to a guardType call site built by the bootstrap handle, then
     * invokes it with the two longs. Any throwable, including a cached linkage error, returns an
     * empty array, which callers treat as a present guard. Only a null result from the target
     * turns the guarded branch off.
     */
    private fun pingGuard(p0: Long, p1: Long): Array<String>? {
        var linked = Linkage.cells.get(0)
        // Two threads may both try to link. keep stores only the first result, and both threads go
        // on with that stored result.
        if (linked == null) {
            linked = try {
                Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(0, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
        } catch (thrown: Throwable) {
            return emptyArray()
        }
    }

    /**
     * Resolves the static bootstrap method on u once and caches it in cell 1. A reflective failure
     * is converted by Linkage.failure, cached, and thrown by get on this call and every later one.
     * Because callers wrap this call in their own LinkageError catch, the same error is also
     * cached in each caller's cell.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = Linkage.cells.get(1)
        if (linked == null) {
            linked = try {
                Linkage.keep(1, MethodHandles.lookup().findStatic(u::class.java, "", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                Linkage.keep(1, null, Linkage.failure(error))
            } catch (error: LinkageError) {
                Linkage.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    /**
     * The standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning a
     * CallSite.
     */
    private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * (long, long) returning String[]. This is the shape of every guard call site and the type
     * that site checks the target against.
     */
    private fun guardType(): MethodType {
        val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
        return MethodType.methodType(Array<String>::class.java, parameters)
    }

    /**
     * Links cell 2 to an errorType call site, then invokes it with the caught exception and two
     * longs, returning the IllegalArgumentException the caller throws. Unlike the guards, failures
     * here propagate: a cached linkage error, or anything the target throws, is rethrown through
     * Linkage.pass.
     */
    private fun pingCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(2)
        if (linked == null) {
            linked = try {
                Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(2, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * (Object, long, long) returning IllegalArgumentException, the type shared by all the error
     * helpers.
     */
    private fun errorType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(IllegalArgumentException::class.java, parameters)
    }

    /**
     * Same pattern as pingCheckError, on cell 3, used for failures while decoding a ping payload.
     */
    private fun pingDecodeError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(3)
        if (linked == null) {
            linked = try {
                Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(3, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Same as pingGuard, on cell 4. A failure returns an empty array, so pong tracing then depends
     * only on the log level.
     */
    private fun pongGuard(p0: Long, p1: Long): Array<String>? {
        var linked = Linkage.cells.get(4)
        if (linked == null) {
            linked = try {
                Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(4, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
        } catch (thrown: Throwable) {
            return emptyArray()
        }
    }

    /**
     * Same error-helper pattern on cell 5, used for the pong trace-level check.
     */
    private fun pongCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(5)
        if (linked == null) {
            linked = try {
                Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(5, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Same error-helper pattern on cell 6, used for pong payload decoding.
     */
    private fun pongDecodeError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(6)
        if (linked == null) {
            linked = try {
                Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(6, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Same guard pattern on cell 7. An empty array on failure keeps the completeness check in
     * onText active.
     */
    private fun textGuard(p0: Long, p1: Long): Array<String>? {
        var linked = Linkage.cells.get(7)
        if (linked == null) {
            linked = try {
                Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(7, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
        } catch (thrown: Throwable) {
            return emptyArray()
        }
    }

    /**
     * Same error-helper pattern on cell 8, used when reading the last flag in onText.
     */
    private fun textCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(8)
        if (linked == null) {
            linked = try {
                Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(8, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Same guard pattern on cell 9. An empty array on failure turns on the severity checks in
     * onBinary.
     */
    private fun binaryGuard(p0: Long, p1: Long): Array<String>? {
        var linked = Linkage.cells.get(9)
        if (linked == null) {
            linked = try {
                Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(9, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1) as Array<String>?
        } catch (thrown: Throwable) {
            return emptyArray()
        }
    }

    /**
     * Error helper on cell 10; it is the innermost wrapper when the EAP check fails.
     */
    private fun eapCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(10)
        if (linked == null) {
            linked = try {
                Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(10, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Error helper on cell 11; it is the second wrapper after an EAP failure and the innermost
     * after an internal-flag failure.
     */
    private fun internalCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(11)
        if (linked == null) {
            linked = try {
                Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(11, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Error helper on cell 12, applied just before the outermost wrapper in both longer chains.
     */
    private fun internalBranchError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(12)
        if (linked == null) {
            linked = try {
                Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(12, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Error helper on cell 13; it is the outermost wrapper of every chain in onBinary's flag
     * checks.
     */
    private fun unitTestCheckError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(13)
        if (linked == null) {
            linked = try {
                Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(13, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Error helper on cell 14, used when the error-level log call fails.
     */
    private fun errorLogError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(14)
        if (linked == null) {
            linked = try {
                Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(14, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    /**
     * Error helper on cell 15, the last of the 16 cells, used when the warning log call fails.
     */
    private fun warnLogError(p0: Any, p1: Long, p2: Long): IllegalArgumentException {
        var linked = Linkage.cells.get(15)
        if (linked == null) {
            linked = try {
                Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
            } catch (error: LinkageError) {
                Linkage.keep(15, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(p0, p1, p2) as IllegalArgumentException
        } catch (thrown: Throwable) {
            throw Linkage.pass(thrown)
        }
    }

    // Lazily linked call sites; a cell holds either the linked value or the linkage error.
    private class Linkage(val value: Any?, val error: LinkageError?) {

        /**
         * Rethrows the stored error on every call, so a failed link is never retried; otherwise
         * returns the linked value.
         */
        fun get(): Any? {
            if (error != null) {
                throw error
            }
            return value
        }

        companion object {
            /**
             * One cell per helper. Cells 0 and 2 to 15 hold call sites, cell 1 holds the bootstrap
             * handle, and all 16 indices are used.
             */
            val cells = AtomicReferenceArray<Linkage?>(16)

            /**
             * Stores only if the cell is still empty, then returns whatever the cell holds. Racing
             * threads therefore all adopt the first stored Linkage, whether it holds a value or an
             * error.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): Linkage {
                cells.compareAndSet(cell, null, Linkage(value, error))
                return cells.get(cell)!!
            }

            /**
             * Calls the bootstrap with (lookup, name, type) and returns the result only if it is a
             * CallSite whose target type equals the requested type in arguments[2]. Errors pass
             * through unchanged. Any other throwable, such as the ClassCastException or
             * WrongMethodTypeException thrown here, is wrapped in BootstrapMethodError, a
             * LinkageError that the helpers catch and cache.
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
                try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) {
                        throw ClassCastException()
                    }
                    if (made.target.type() != arguments[2]) {
                        throw WrongMethodTypeException()
                    }
                    return made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                try {
                    if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
                    ) {
                        throw BootstrapMethodError()
                    }
                    return MethodHandles.identity(arguments[2] as Class<*>)
                        .invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Converts a reflective failure into the matching LinkageError. If the cause is
             * already a LinkageError, it is returned as it is. Otherwise IllegalAccessException,
             * NoSuchMethodException and NoSuchFieldException map to their Error forms, anything
             * else maps to IncompatibleClassChangeError, and the new error's cause is the original
             * cause, or the exception itself when there is none.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                if (thrown.cause is LinkageError) {
                    return thrown.cause as LinkageError
                }
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) {
                    error = IllegalAccessError(thrown.message)
                }
                if (thrown is NoSuchMethodException) {
                    error = NoSuchMethodError(thrown.message)
                }
                if (thrown is NoSuchFieldException) {
                    error = NoSuchFieldError(thrown.message)
                }
                error.initCause(if (thrown.cause == null) thrown else thrown.cause)
                return error
            }

            /**
             * Never returns normally: it rethrows its argument. The declared RuntimeException
             * return type lets callers write throw Linkage.pass(e), so the compiler sees that
             * branch end.
             */
            fun pass(thrown: Throwable): RuntimeException {
                throw thrown
            }
        }
    }
}
