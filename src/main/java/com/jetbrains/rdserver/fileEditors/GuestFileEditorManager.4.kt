package com.jetbrains.rdserver.fileEditors

import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/**
 * The companion's numbered helpers each link one call site on first use and cache it in
 * CallSiteLinkage.cells under a fixed index. Indexes 8 and 10 to 18 are call sites, and index 9
 * holds the shared bootstrap handle.
 */
class GuestFileEditorManager : LifetimedService(), ClientFileEditorManager {

    companion object {
        private val encodedStrings: Array<String>
        private val decodedStrings: Array<String?>

        // Decodes an entry of the encoded string table once and caches the interned result
        @JvmStatic
        private fun decodeString(id: Int, key: Int, salt: Int): String {
            // The slot is masked to 16 bits, so it always falls in 0..65535; both tables must be
            // at least as long as the highest slot reached, or the lookup throws an index error.
            val slot = (id xor salt xor 0x7837) and 0xffff
            // The cache is keyed only by slot. Once a slot is filled, later calls return the
            // stored string whatever key and salt they pass, and this check has no lock around it.
            if (decodedStrings[slot] == null) {
                // An empty encoded entry throws here, because chars[0] is read before any length
                // check.
                val chars = encodedStrings[slot].toCharArray()
                // Only the low byte of the first char picks the shift, so 256 cases are covered
                // and 255 falls to the else branch. The first char is still decoded like every
                // other position.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 54
                    1 -> 178
                    2 -> 124
                    3 -> 106
                    4 -> 28
                    5 -> 166
                    6 -> 225
                    7 -> 98
                    8 -> 202
                    9 -> 6
                    10 -> 64
                    11 -> 23
                    12 -> 211
                    13 -> 158
                    14 -> 252
                    15 -> 187
                    16 -> 82
                    17 -> 200
                    18 -> 146
                    19 -> 117
                    20 -> 214
                    21 -> 210
                    22 -> 121
                    23 -> 102
                    24 -> 231
                    25 -> 3
                    26 -> 18
                    27 -> 253
                    28 -> 103
                    29 -> 143
                    30 -> 230
                    31 -> 209
                    32 -> 31
                    33 -> 147
                    34 -> 61
                    35 -> 151
                    36 -> 139
                    37 -> 71
                    38 -> 105
                    39 -> 190
                    40 -> 183
                    41 -> 119
                    42 -> 100
                    43 -> 81
                    44 -> 240
                    45 -> 206
                    46 -> 201
                    47 -> 116
                    48 -> 162
                    49 -> 234
                    50 -> 165
                    51 -> 122
                    52 -> 141
                    53 -> 192
                    54 -> 32
                    55 -> 84
                    56 -> 109
                    57 -> 255
                    58 -> 218
                    59 -> 125
                    60 -> 224
                    61 -> 20
                    62 -> 59
                    63 -> 50
                    64 -> 95
                    65 -> 42
                    66 -> 40
                    67 -> 0
                    68 -> 223
                    69 -> 74
                    70 -> 30
                    71 -> 47
                    72 -> 199
                    73 -> 101
                    74 -> 221
                    75 -> 207
                    76 -> 97
                    77 -> 58
                    78 -> 51
                    79 -> 127
                    80 -> 25
                    81 -> 66
                    82 -> 12
                    83 -> 22
                    84 -> 108
                    85 -> 26
                    86 -> 85
                    87 -> 76
                    88 -> 244
                    89 -> 208
                    90 -> 27
                    91 -> 36
                    92 -> 145
                    93 -> 14
                    94 -> 229
                    95 -> 75
                    96 -> 138
                    97 -> 114
                    98 -> 182
                    99 -> 160
                    100 -> 56
                    101 -> 171
                    102 -> 57
                    103 -> 136
                    104 -> 226
                    105 -> 246
                    106 -> 1
                    107 -> 175
                    108 -> 173
                    109 -> 196
                    110 -> 13
                    111 -> 198
                    112 -> 126
                    113 -> 228
                    114 -> 79
                    115 -> 135
                    116 -> 185
                    117 -> 197
                    118 -> 118
                    119 -> 4
                    120 -> 239
                    121 -> 148
                    122 -> 7
                    123 -> 92
                    124 -> 140
                    125 -> 110
                    126 -> 134
                    127 -> 154
                    128 -> 29
                    129 -> 133
                    130 -> 46
                    131 -> 128
                    132 -> 245
                    133 -> 186
                    134 -> 144
                    135 -> 204
                    136 -> 96
                    137 -> 215
                    138 -> 70
                    139 -> 94
                    140 -> 93
                    141 -> 63
                    142 -> 78
                    143 -> 60
                    144 -> 52
                    145 -> 232
                    146 -> 193
                    147 -> 142
                    148 -> 238
                    149 -> 176
                    150 -> 69
                    151 -> 44
                    152 -> 39
                    153 -> 137
                    154 -> 130
                    155 -> 235
                    156 -> 115
                    157 -> 34
                    158 -> 80
                    159 -> 242
                    160 -> 236
                    161 -> 33
                    162 -> 24
                    163 -> 89
                    164 -> 87
                    165 -> 113
                    166 -> 17
                    167 -> 43
                    168 -> 129
                    169 -> 104
                    170 -> 254
                    171 -> 15
                    172 -> 90
                    173 -> 73
                    174 -> 203
                    175 -> 241
                    176 -> 153
                    177 -> 157
                    178 -> 9
                    179 -> 249
                    180 -> 248
                    181 -> 132
                    182 -> 5
                    183 -> 88
                    184 -> 220
                    185 -> 10
                    186 -> 111
                    187 -> 168
                    188 -> 213
                    189 -> 156
                    190 -> 247
                    191 -> 216
                    192 -> 191
                    193 -> 237
                    194 -> 8
                    195 -> 194
                    196 -> 222
                    197 -> 161
                    198 -> 107
                    199 -> 181
                    200 -> 169
                    201 -> 250
                    202 -> 67
                    203 -> 174
                    204 -> 83
                    205 -> 11
                    206 -> 167
                    207 -> 172
                    208 -> 123
                    209 -> 49
                    210 -> 99
                    211 -> 62
                    212 -> 150
                    213 -> 2
                    214 -> 233
                    215 -> 243
                    216 -> 86
                    217 -> 55
                    218 -> 152
                    219 -> 72
                    220 -> 38
                    221 -> 217
                    222 -> 41
                    223 -> 48
                    224 -> 120
                    225 -> 131
                    226 -> 251
                    227 -> 159
                    228 -> 16
                    229 -> 212
                    230 -> 179
                    231 -> 149
                    232 -> 177
                    233 -> 37
                    234 -> 188
                    235 -> 21
                    236 -> 227
                    237 -> 68
                    238 -> 189
                    239 -> 195
                    240 -> 35
                    241 -> 45
                    242 -> 112
                    243 -> 164
                    244 -> 163
                    245 -> 219
                    246 -> 155
                    247 -> 19
                    248 -> 180
                    249 -> 91
                    250 -> 65
                    251 -> 205
                    252 -> 170
                    253 -> 77
                    254 -> 184
                    else -> 53
                }
                // Both starting keys come from key xor salt, low byte for even positions and
                // second byte for odd positions. Bits above 16 are dropped.
                val mixed = key xor salt
                // Subtracting the shift and adding 256 on underflow keeps the key in 0..255. For
                // example, a low byte of 16 with a shift of 54 gives -38, which wraps to 218.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each carry their own running key. Each step depends on
                // the char just decoded at that parity, so decoding must run in order from
                // position 0 and no position can be decoded alone.
                for (pos in chars.indices) {
                    val c = chars[pos]
                    if (pos % 2 == 0) {
                        chars[pos] = (c.code xor evenKey).toChar()
                        // The shift pair is an 8-bit rotate right by 3; 0x01 becomes 0x20. The
                        // decoded char is then xored in and masked back to 0..255, so only its low
                        // byte feeds the next key. The xor itself never changes bits above the low
                        // byte of a char.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                    } else {
                        chars[pos] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                    }
                }
                // Interning lets the decoded text share identity with equal literals elsewhere, so
                // reference comparisons against them hold.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, is thrown without
         * being declared. The RuntimeException return type is never produced; it only lets callers
         * write throw rethrow(...).
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
            throw thrown as T
        }

        @JvmStatic
        private fun invokeVoidSite8(value: Any?, first: Long, second: Long) {
            // The cell for index 8 is filled once. A LinkageError during linking goes to keep in
            // place of the call site, so it is recorded under the same index rather than thrown
            // from here.
            var linked = CallSiteLinkage.cells.get(8)
            if (linked == null) {
                linked = try {
                    // The call site type here must stay (Object, long, long)void to match the
                    // invoke below. Changing one without the other breaks the call.
                    CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", voidSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(8, null, error)
                }
            }
            try {
                // the target returns void, so invoke is used to drop the return value
                (linked.get() as CallSite).target.invoke(value, first, second)
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun bootstrapHandle(): MethodHandle {
            // Every call site helper asks for this handle, so it is looked up once under index 9
            // and reused.
            var linked = CallSiteLinkage.cells.get(9)
            if (linked == null) {
                linked = try {
                    // The bootstrap is found by the name "a" and by the exact type from
                    // bootstrapType. A rename or a signature change on that side makes this lookup
                    // fail.
                    CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    // Reflective failures, such as a missing method or no access, go through
                    // failure before being kept. A LinkageError is kept as it is.
                    CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(9, null, error)
                }
            }
            return linked.get() as MethodHandle
        }

        @JvmStatic
        private fun bootstrapType(): MethodType {
            // Lookup, name, then type is the parameter order the JVM uses for an invokedynamic
            // bootstrap. The handle above is looked up with exactly this shape.
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        @JvmStatic
        private fun voidSiteType(): MethodType {
            // Long.TYPE is primitive long, not boxed Long. Exact invocation of sites built from
            // this type needs primitive long arguments.
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(java.lang.Void.TYPE, parameters)
        }

        @JvmStatic
        private fun invokeIntArraySite10(first: Long, second: Long): IntArray {
            // Sites 10 and 16 are linked with the same name and type but cached separately, so
            // each is linked on its own.
            var linked = CallSiteLinkage.cells.get(10)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(10, null, error)
                }
            }
            try {
                // invokeExact takes its call type from the argument types and this cast, here
                // (long, long)int[]. If it differs from intArraySiteType at all, the call fails
                // with a wrong method type error.
                return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
            } catch (thrown: Throwable) {
                // Every failure from the target, checked exceptions included, goes through pass
                // before being rethrown.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun intArraySiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(IntArray::class.java, parameters)
        }

        @JvmStatic
        private fun invokeThrowableSite11(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(11)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(11, null, error)
                }
            }
            try {
                // The call type here is (Object, long, long)Throwable, taken from value, the two
                // longs and the cast. It must equal throwableSiteType or the exact invoke fails.
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun throwableSiteType(): MethodType {
            // Sites 11 to 15, 17 and 18 share this type. A change here changes all of them
            // together with their invokeExact calls.
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(Throwable::class.java, parameters)
        }

        @JvmStatic
        private fun invokeThrowableSite12(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(12)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(12, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeThrowableSite13(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(13)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(13, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeThrowableSite14(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(14)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(14, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeThrowableSite15(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(15)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(15, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeIntArraySite16(first: Long, second: Long): IntArray {
            var linked = CallSiteLinkage.cells.get(16)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(16, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeThrowableSite17(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(17)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(17, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        @JvmStatic
        private fun invokeThrowableSite18(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(18)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(18, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }
    }
}
