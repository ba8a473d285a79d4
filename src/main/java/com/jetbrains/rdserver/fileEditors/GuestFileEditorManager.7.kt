package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

class GuestFileEditorManager
: LifetimedService()
, ClientFileEditorManager {
    companion object {
        private val companionNames = emptyArray<String>()
        private val companionCache = arrayOfNulls<String>(0)

        private val encodedStrings = emptyArray<String>()
        private val decodedStrings = arrayOfNulls<String>(0)

        private fun decodeString(index: Int, first: Int, second: Int): String {
            // The slot is masked to 16 bits, so it falls in 0..65535 whatever the inputs.
            val slot = (index xor second xor 0x6610) and 0xFFFF
            // Each slot is worked out once and then served from the cache as an interned string.
            if (companionCache[slot] == null) {
                val cs = companionNames[slot].toCharArray()
                // The low byte of the first character picks the base. Byte values 0..254 are
                // listed and 255 falls to the else branch.
                val base = when (cs[0].code and 0xFF) {
                    0 -> 195
                    1 -> 212
                    2 -> 204
                    3 -> 141
                    4 -> 107
                    5 -> 55
                    6 -> 102
                    7 -> 118
                    8 -> 117
                    9 -> 232
                    10 -> 114
                    11 -> 214
                    12 -> 213
                    13 -> 59
                    14 -> 189
                    15 -> 151
                    16 -> 194
                    17 -> 221
                    18 -> 8
                    19 -> 119
                    20 -> 15
                    21 -> 12
                    22 -> 101
                    23 -> 230
                    24 -> 171
                    25 -> 61
                    26 -> 233
                    27 -> 57
                    28 -> 47
                    29 -> 169
                    30 -> 28
                    31 -> 129
                    32 -> 63
                    33 -> 42
                    34 -> 46
                    35 -> 76
                    36 -> 104
                    37 -> 86
                    38 -> 3
                    39 -> 177
                    40 -> 23
                    41 -> 22
                    42 -> 244
                    43 -> 126
                    44 -> 67
                    45 -> 234
                    46 -> 241
                    47 -> 105
                    48 -> 182
                    49 -> 66
                    50 -> 190
                    51 -> 223
                    52 -> 82
                    53 -> 206
                    54 -> 132
                    55 -> 44
                    56 -> 183
                    57 -> 158
                    58 -> 26
                    59 -> 124
                    60 -> 242
                    61 -> 112
                    62 -> 94
                    63 -> 200
                    64 -> 252
                    65 -> 48
                    66 -> 38
                    67 -> 40
                    68 -> 243
                    69 -> 235
                    70 -> 18
                    71 -> 6
                    72 -> 217
                    73 -> 231
                    74 -> 134
                    75 -> 157
                    76 -> 98
                    77 -> 143
                    78 -> 146
                    79 -> 31
                    80 -> 225
                    81 -> 62
                    82 -> 205
                    83 -> 16
                    84 -> 166
                    85 -> 43
                    86 -> 128
                    87 -> 113
                    88 -> 224
                    89 -> 251
                    90 -> 179
                    91 -> 207
                    92 -> 163
                    93 -> 97
                    94 -> 72
                    95 -> 184
                    96 -> 80
                    97 -> 64
                    98 -> 93
                    99 -> 58
                    100 -> 160
                    101 -> 198
                    102 -> 20
                    103 -> 81
                    104 -> 181
                    105 -> 154
                    106 -> 187
                    107 -> 73
                    108 -> 238
                    109 -> 24
                    110 -> 170
                    111 -> 142
                    112 -> 186
                    113 -> 191
                    114 -> 254
                    115 -> 5
                    116 -> 135
                    117 -> 228
                    118 -> 92
                    119 -> 88
                    120 -> 87
                    121 -> 130
                    122 -> 122
                    123 -> 51
                    124 -> 229
                    125 -> 54
                    126 -> 106
                    127 -> 116
                    128 -> 138
                    129 -> 180
                    130 -> 111
                    131 -> 248
                    132 -> 39
                    133 -> 149
                    134 -> 249
                    135 -> 115
                    136 -> 140
                    137 -> 216
                    138 -> 53
                    139 -> 188
                    140 -> 239
                    141 -> 185
                    142 -> 139
                    143 -> 27
                    144 -> 164
                    145 -> 30
                    146 -> 17
                    147 -> 79
                    148 -> 178
                    149 -> 192
                    150 -> 215
                    151 -> 174
                    152 -> 90
                    153 -> 162
                    154 -> 100
                    155 -> 144
                    156 -> 95
                    157 -> 109
                    158 -> 255
                    159 -> 133
                    160 -> 210
                    161 -> 218
                    162 -> 161
                    163 -> 165
                    164 -> 173
                    165 -> 150
                    166 -> 211
                    167 -> 9
                    168 -> 247
                    169 -> 85
                    170 -> 226
                    171 -> 110
                    172 -> 74
                    173 -> 34
                    174 -> 65
                    175 -> 148
                    176 -> 71
                    177 -> 56
                    178 -> 99
                    179 -> 32
                    180 -> 89
                    181 -> 45
                    182 -> 29
                    183 -> 75
                    184 -> 209
                    185 -> 220
                    186 -> 1
                    187 -> 50
                    188 -> 145
                    189 -> 156
                    190 -> 176
                    191 -> 137
                    192 -> 197
                    193 -> 103
                    194 -> 136
                    195 -> 41
                    196 -> 246
                    197 -> 127
                    198 -> 147
                    199 -> 222
                    200 -> 208
                    201 -> 203
                    202 -> 19
                    203 -> 77
                    204 -> 91
                    205 -> 196
                    206 -> 121
                    207 -> 236
                    208 -> 219
                    209 -> 172
                    210 -> 202
                    211 -> 250
                    212 -> 14
                    213 -> 120
                    214 -> 83
                    215 -> 52
                    216 -> 13
                    217 -> 159
                    218 -> 10
                    219 -> 69
                    220 -> 11
                    221 -> 4
                    222 -> 199
                    223 -> 2
                    224 -> 152
                    225 -> 125
                    226 -> 84
                    227 -> 36
                    228 -> 35
                    229 -> 168
                    230 -> 68
                    231 -> 245
                    232 -> 7
                    233 -> 96
                    234 -> 25
                    235 -> 175
                    236 -> 131
                    237 -> 155
                    238 -> 153
                    239 -> 21
                    240 -> 33
                    241 -> 167
                    242 -> 193
                    243 -> 201
                    244 -> 108
                    245 -> 240
                    246 -> 37
                    247 -> 70
                    248 -> 60
                    249 -> 0
                    250 -> 123
                    251 -> 78
                    252 -> 49
                    253 -> 253
                    254 -> 237
                    else -> 227
                }
                // The low and high bytes of first xor second, each minus base and wrapped into
                // 0..255. For example, 0x1234 with base 200 gives lo = 52 - 200 + 256 = 108 and hi
                // = 18 - 200 + 256 = 74.
                var lo = ((first xor second) and 0xFF) - base
                if (lo < 0) lo += 256
                var hi = (((first xor second) and 0xFFFF) ushr 8) - base
                if (hi < 0) hi += 256
                var k = 0
                // Even positions use the low key and odd positions the high key. After each
                // character, that key is rotated right by 3 bits within a byte and mixed with the
                // character just produced. Every output therefore depends on all earlier ones, so
                // the loop must run forward from index 0.
                while (k < cs.size) {
                    if (k % 2 == 0) {
                        cs[k] = (cs[k].code xor lo).toChar()
                        lo = (((lo ushr 3) or (lo shl 5)) xor cs[k].code) and 0xFF
                    } else {
                        cs[k] = (cs[k].code xor hi).toChar()
                        hi = (((hi ushr 3) or (hi shl 5)) xor cs[k].code) and 0xFF
                    }
                    k += 1
                }
                companionCache[slot] = String(cs).intern()
            }
            return companionCache[slot]!!
        }

        fun getInstance(session: GuestProjectSession): GuestFileEditorManager {
            // The session must also be a ClientSession, or the cast throws ClassCastException.
            return ((session as ClientSession).getService(GuestFileEditorManager::class.java) as GuestFileEditorManager)
        }

        fun getAllInstances(project: Project): List<GuestFileEditorManager> {
            return (project.getServices(GuestFileEditorManager::class.java, false) as List<GuestFileEditorManager>)
        }
    }

    @Suppress("unused")
    private class CallSiteLinkage private constructor(val value: Any?, val error: LinkageError?) {
        fun get(): Any? {
            // A stored linkage error is rethrown on every call, not just the first.
            if (error != null) throw error
            return value
        }

        private companion object {
            /**
             * Holds one linkage result per cell index, 0..84.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(85)

            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage? {
                // Only the first result stored in a cell is kept. Later or racing callers get that
                // same winner, including a stored error.
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)
            }

            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    if (made !is CallSite) throw ClassCastException()
                    // arguments[2] is the requested method type, because bootstrap arguments run
                    // lookup, name, type. A call site whose target has any other type is rejected.
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    // A bootstrap must take at least two parameters, and the first must be a
                    // Lookup.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    // Passing the result through identity(type).invoke converts it to the
                    // requested class in arguments[2]. A value of the wrong type throws, and that
                    // is wrapped below.
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            fun failure(thrown: ReflectiveOperationException): LinkageError {
                // An existing LinkageError cause is returned as is, so the first linkage failure
                // is not wrapped twice.
                val cause = (thrown as Throwable).cause
                if (cause is LinkageError) return cause
                // Later checks override earlier ones, so the most specific mapping wins.
                // IncompatibleClassChangeError is the fallback.
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
                // The new error is chained to the original cause when there is one, otherwise to
                // the reflective exception itself.
                error.initCause(if (cause == null) thrown else cause)
                return error
            }

            /**
             * The cast to T is erased, so any throwable, checked ones included, is thrown without
             * being declared. The RuntimeException return type lets callers write throw pass(e) so
             * the compiler sees the path end.
             */
            fun <T : Throwable> pass(thrown: Throwable): RuntimeException = throw thrown as T
        }

    }
}
