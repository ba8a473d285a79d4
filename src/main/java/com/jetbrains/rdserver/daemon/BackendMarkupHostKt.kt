/*
 * Gives each client its own backend markup contributor for an IntelliJ document or editor, and
 * lets callers suppress markup synchronization for a document, either around a suspend block or
 * for a caller-owned lifetime. Contributors are stored as user data in a HashMap keyed by
 * ClientId, and the getters return the entry for ClientId.current. Each getter first asks a call
 * site that is linked on first use, returns null when it yields null, and sends any
 * IllegalStateException through further call sites before throwing it. Key names and error
 * messages come from decrypt, which decodes entries of a string table built when the file loads
 * and caches each decoded entry. Each call site stores its linking result, a value or a
 * LinkageError, once in CallSiteLinkage.cells, and later calls reuse that value or rethrow that
 * error.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Filled once by loadEncryptedStrings when the file is initialised, and indexed by the slot that
 * decrypt computes; any entry the loader did not reach stays null.
 */
private val encryptedStrings: Array<String?> = loadEncryptedStrings()
/**
 * Cache with the same 14 slots as the table: decrypt fills a slot on first use and returns the
 * cached string after that, so every index it computes must fall in 0..13.
 */
private val decryptedStrings = arrayOfNulls<String>(14)

/**
 * Key for the per-client contributor map on a document. Its name is decoded while the file
 * initialises, so this declaration must stay below the two string tables, because decrypt reads
 * them and they would still be null if these keys came first.
 */
internal val DOCUMENT_CONTRIBUTOR_KEY = Key.create<HashMap<ClientId, BackendMarkupModelContributor>>(decrypt(1909296690 + 13671, -1909296690 - 28461, 60746108111144L.toInt()))
/**
 * Key for the per-client map on an editor; it goes through the same decrypt call as the document
 * key and has the same ordering rule.
 */
internal val EDITOR_CONTRIBUTOR_KEY = Key.create<HashMap<ClientId, BackendEditorMarkupModelContributor>>(decrypt(1909296690 + 13677, 1909296690 + 11058, 60746108111144L.toInt()))

val Document.markupModelContributor: BackendMarkupModelContributor?
    get() {
        // Only a null result from this call site makes the getter return null. site0 turns any
        // failure into a non-null value, so a call site that fails to link or run does not stop
        // the lookup.
        val guard = site0(4337642272553711558L, 36143417407614L)
        val contributors = try {
            if (guard == null) {
                return null
            }
            // A document with no map attached yields null; this getter only reads the map and
            // never creates one.
            getUserData(DOCUMENT_CONTRIBUTOR_KEY) ?: return null
        } catch (e: IllegalStateException) {
            // The exception goes through two call sites in turn, and whatever exception the outer
            // one returns is what gets thrown.
            throw site2(site1(e, 4377910240145689240L, 36143417407614L), 4377910240145689240L, 36143417407614L)
        }
        try {
            // The lookup uses whichever client is current on the calling thread, so a client with
            // no entry in the map gets null even when other clients have contributors.
            return contributors[ClientId.current]
        } catch (e: IllegalStateException) {
            throw site2(e, 4377910240145689240L, 36143417407614L)
        }
    }

val Editor.markupModelContributor: BackendEditorMarkupModelContributor?
    get() {
        // Same flow as the document getter, but it uses its own call sites (cells 4, 5 and 6) and
        // the editor map key.
        val guard = site3(-590193109027980229L, 123194732639107L)
        val contributors = try {
            if (guard == null) {
                return null
            }
            getUserData(EDITOR_CONTRIBUTOR_KEY) ?: return null
        } catch (e: IllegalStateException) {
            throw site5(site4(e, -631586967395171995L, 123194732639107L), -631586967395171995L, 123194732639107L)
        }
        try {
            return contributors[ClientId.current]
        } catch (e: IllegalStateException) {
            throw site5(e, -631586967395171995L, 123194732639107L)
        }
    }

// suppresses markup synchronization of the editor's document while the block runs
suspend fun Editor.suppressMarkupSynchronization(reason: String, block: suspend () -> Unit) {
    // A null guard leaves found null, which makes this function throw below instead of returning
    // quietly like the getters.
    val guard = site6(-6706595559462622951L, 40313162999457L)
    val found = try {
        // Suppression goes through the contributor of the editor's document for the current
        // client, not through the editor's own contributor.
        if (guard == null) null else getDocument().markupModelContributor
    } catch (e: IllegalStateException) {
        throw site15(e, -6764843840162409401L, 40313162999457L)
    }
    // Throws when the current client has no document contributor, so callers can't run the block
    // without suppression by mistake.
    val contributor = found
        ?: throw IllegalStateException(decrypt(-599907390 - 47017, 600038460 - 63723, 40313162999457L.toInt()))
    // This call owns the definition, so the suppression cannot outlive it.
    val lifetimeDefinition = LifetimeDefinition()
    try {
        // The suppress call is inside the try, so the lifetime is terminated even if suppress
        // itself throws.
        contributor.suppressor.suppress(
            lifetimeDefinition.lifetime,
            reason
        )
        // block may suspend; the lifetime stays alive across its suspension points until it
        // finishes, fails or is cancelled.
        block()
    } finally {
        // Terminating the definition ends the lifetime handed to suppress, on success, on
        // exception and on coroutine cancellation.
        lifetimeDefinition.terminate()
    }
}

// suppresses markup synchronization of the editor's document for the given lifetime
fun Editor.suppressMarkupSynchronization(lifetime: Lifetime, reason: String) {
    val guard = site19(-4874456079792883794L, 55458554820630L)
    val found = try {
        // Same guard and lookup as the suspend overload, but exceptions pass through site20 and
        // then site21.
        if (guard == null) null else getDocument().markupModelContributor
    } catch (e: IllegalStateException) {
        throw site21(site20(e, -4852236604702045456L, 55458554820630L), -4852236604702045456L, 55458554820630L)
    }
    val contributor = found
        ?: throw IllegalStateException(decrypt(-1937083530 - 203, 1937083530 + 11545, 55458554820630L.toInt()))
    // The caller owns this lifetime; nothing here terminates it, so the suppression lasts until
    // the caller ends it.
    contributor.suppressor.suppress(lifetime, reason)
}

private fun passException(e: IllegalStateException): IllegalStateException {
    return e
}

// Splits the packed blobs into length-prefixed segments and unmasks each one.
private fun loadEncryptedStrings(): Array<String?> {
    // Room for 14 segments, matching the decrypt cache; a fifteenth segment would overflow the
    // array.
    val strings = arrayOfNulls<String>(14)
    var count = 0
    var blob = ""
    var blobLength = blob.length
    // The first segment of the first blob has a fixed length of 28. Every later segment's length
    // is read from the character just before it.
    var segmentLength = '\u001c'.code
    var position = -1
    // Each blob has its own base key: 89 for the first and 119 for the second.
    var blobKey = 89
    var secondBlob = false
    while (true) {
        // The loop stops when the current blob is empty.
        if (blob.isEmpty()) break
        // Skips the length character; at the start position is -1, so the first segment begins at
        // index 0.
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        for (index in chars.indices) {
            // The mask repeats every 7 characters, so indices 0 and 7 share mask 71.
            val mask = when (index % 7) {
                0 -> 71
                1 -> 3
                2 -> 17
                3 -> 35
                4 -> 19
                5 -> 38
                else -> 47
            }
            // Each character is XORed with blobKey XOR mask; for example, index 0 of the first
            // blob uses 89 xor 71 = 30, and index 0 of the second blob uses 119 xor 71 = 48.
            chars[index] = (chars[index].code xor (blobKey xor mask)).toChar()
        }
        // Segments are stored in order, so a segment's position across both blobs is its table
        // index.
        strings[count++] = String(chars).intern()
        position += segmentLength
        if (position < blobLength) {
            // The character right after a segment gives the length of the next one; the position++
            // at the top of the loop then skips past it.
            segmentLength = blob[position].code
            continue
        }
        // After the second blob runs out, loading is finished.
        if (secondBlob) {
            break
        }
        // Moves to the second blob: its first segment has a fixed length of 30, position starts
        // again at -1, and the base key changes.
        secondBlob = true
        blob = ""
        blobLength = blob.length
        segmentLength = '\u001e'.code
        position = -1
        blobKey = 119
    }
    return strings
}

// Decodes one table entry on first use and caches the result.
private fun decrypt(index: Int, key: Int, seed: Int): String {
    // The slot mixes index and seed with a constant and keeps the low 16 bits. Callers must pass
    // pairs that land in 0..13, or the array access throws.
    val slot = (index xor seed xor 0xffffcabb.toInt()) and 0xffff
    if (decryptedStrings[slot] == null) {
        // A missing table entry gives an empty result, and nothing is cached, so later calls look
        // the entry up again.
        val chars = (encryptedStrings[slot] ?: return "").toCharArray()
        // The low byte of the entry's first character picks a shift from this 256-way table; the
        // first character is then decoded with the rest.
        val shift = when (chars[0].code and 0xff) {
            0 -> 205
            1 -> 254
            2 -> 119
            3 -> 174
            4 -> 25
            5 -> 186
            6 -> 184
            7 -> 190
            8 -> 68
            9 -> 154
            10 -> 94
            11 -> 64
            12 -> 65
            13 -> 129
            14 -> 179
            15 -> 171
            16 -> 2
            17 -> 238
            18 -> 167
            19 -> 28
            20 -> 91
            21 -> 36
            22 -> 98
            23 -> 15
            24 -> 101
            25 -> 11
            26 -> 130
            27 -> 208
            28 -> 55
            29 -> 118
            30 -> 23
            31 -> 67
            32 -> 234
            33 -> 100
            34 -> 220
            35 -> 177
            36 -> 107
            37 -> 197
            38 -> 250
            39 -> 160
            40 -> 83
            41 -> 175
            42 -> 161
            43 -> 80
            44 -> 89
            45 -> 168
            46 -> 20
            47 -> 136
            48 -> 62
            49 -> 229
            50 -> 226
            51 -> 52
            52 -> 9
            53 -> 248
            54 -> 126
            55 -> 111
            56 -> 202
            57 -> 40
            58 -> 77
            59 -> 3
            60 -> 240
            61 -> 105
            62 -> 14
            63 -> 144
            64 -> 121
            65 -> 247
            66 -> 4
            67 -> 1
            68 -> 108
            69 -> 96
            70 -> 66
            71 -> 110
            72 -> 78
            73 -> 123
            74 -> 17
            75 -> 43
            76 -> 73
            77 -> 70
            78 -> 245
            79 -> 75
            80 -> 222
            81 -> 191
            82 -> 159
            83 -> 24
            84 -> 207
            85 -> 53
            86 -> 141
            87 -> 22
            88 -> 37
            89 -> 181
            90 -> 7
            91 -> 27
            92 -> 33
            93 -> 95
            94 -> 12
            95 -> 86
            96 -> 228
            97 -> 162
            98 -> 128
            99 -> 193
            100 -> 0
            101 -> 41
            102 -> 34
            103 -> 132
            104 -> 97
            105 -> 56
            106 -> 46
            107 -> 187
            108 -> 135
            109 -> 209
            110 -> 225
            111 -> 8
            112 -> 206
            113 -> 138
            114 -> 183
            115 -> 13
            116 -> 157
            117 -> 151
            118 -> 251
            119 -> 246
            120 -> 87
            121 -> 127
            122 -> 82
            123 -> 148
            124 -> 169
            125 -> 188
            126 -> 48
            127 -> 156
            128 -> 84
            129 -> 221
            130 -> 74
            131 -> 158
            132 -> 45
            133 -> 178
            134 -> 137
            135 -> 10
            136 -> 93
            137 -> 217
            138 -> 19
            139 -> 16
            140 -> 164
            141 -> 236
            142 -> 69
            143 -> 150
            144 -> 239
            145 -> 134
            146 -> 51
            147 -> 103
            148 -> 149
            149 -> 60
            150 -> 166
            151 -> 216
            152 -> 31
            153 -> 140
            154 -> 252
            155 -> 211
            156 -> 152
            157 -> 29
            158 -> 102
            159 -> 172
            160 -> 57
            161 -> 21
            162 -> 143
            163 -> 231
            164 -> 243
            165 -> 253
            166 -> 5
            167 -> 203
            168 -> 241
            169 -> 38
            170 -> 165
            171 -> 61
            172 -> 155
            173 -> 212
            174 -> 114
            175 -> 142
            176 -> 182
            177 -> 249
            178 -> 81
            179 -> 92
            180 -> 104
            181 -> 44
            182 -> 224
            183 -> 90
            184 -> 63
            185 -> 218
            186 -> 50
            187 -> 58
            188 -> 185
            189 -> 79
            190 -> 233
            191 -> 214
            192 -> 230
            193 -> 6
            194 -> 235
            195 -> 213
            196 -> 117
            197 -> 192
            198 -> 49
            199 -> 85
            200 -> 54
            201 -> 47
            202 -> 112
            203 -> 153
            204 -> 189
            205 -> 124
            206 -> 133
            207 -> 176
            208 -> 72
            209 -> 125
            210 -> 195
            211 -> 227
            212 -> 39
            213 -> 244
            214 -> 116
            215 -> 173
            216 -> 59
            217 -> 204
            218 -> 201
            219 -> 255
            220 -> 139
            221 -> 232
            222 -> 18
            223 -> 106
            224 -> 215
            225 -> 223
            226 -> 26
            227 -> 131
            228 -> 194
            229 -> 147
            230 -> 120
            231 -> 146
            232 -> 237
            233 -> 198
            234 -> 200
            235 -> 88
            236 -> 196
            237 -> 122
            238 -> 109
            239 -> 199
            240 -> 180
            241 -> 242
            242 -> 42
            243 -> 219
            244 -> 99
            245 -> 113
            246 -> 35
            247 -> 32
            248 -> 30
            249 -> 170
            250 -> 145
            251 -> 71
            252 -> 76
            253 -> 163
            254 -> 115
            else -> 210
        }
        // The even key comes from the low byte of key xor seed minus the shift, wrapped into
        // 0..255. For example, low byte 16 and shift 48 give 16 - 48 = -32, and adding 256 gives
        // 224.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        // The odd key works the same way with the second byte of key xor seed.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        // Even and odd positions each use their own key stream.
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // The key is rotated right by 3 within 8 bits, then XORed with the character just
                // decoded, so each position depends on the decoded text before it. For example, a
                // key of 1 rotates to 32 before the XOR.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        // Interning means every caller gets the same String instance. Two first calls that race
        // may both decode the same slot; both store equal interned strings.
        decryptedStrings[slot] = String(chars).intern()
    }
    // The slot was either cached earlier or filled just above, so the non-null assertion holds
    // once this point is reached.
    return decryptedStrings[slot]!!
}

/**
 * Resolves the bootstrap handle once and stores it in cell 1. Every call site below uses this
 * handle, so a failure here is recorded by each of them as its own linkage error.
 */
private fun handle0(): MethodHandle {
    var cell = CallSiteLinkage.cells.get(1)
    if (cell == null) {
        cell = try {
            // Looks up a static method on RdModelBootstrap whose type is the (Lookup, String,
            // MethodType) to CallSite shape from type0.
            CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "", type0()), null)
        } catch (error: ReflectiveOperationException) {
            // Reflective failures become LinkageErrors and are stored, so later calls rethrow the
            // same error and do not retry the lookup.
            CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(1, null, error)
        }
    }
    // Throws the stored LinkageError if linking failed. Callers that link inside a catch for
    // LinkageError record that error in their own cell.
    return cell.get() as MethodHandle
}

/**
 * Bootstrap signature: (Lookup, String, MethodType) returning CallSite.
 */
private fun type0(): MethodType {
    val arr1 = arrayOfNulls<Class<*>>(3)
    arr1[0] = MethodHandles.Lookup::class.java
    arr1[1] = String::class.java
    arr1[2] = MethodType::class.java
    return MethodType.methodType(CallSite::class.java, arr1)
}

/**
 * Shape of the guard call sites: two long arguments, returning a nullable String.
 */
private fun type1(): MethodType {
    val arr2 = arrayOfNulls<Class<*>>(2)
    arr2[0] = java.lang.Long.TYPE
    arr2[1] = java.lang.Long.TYPE
    return MethodType.methodType(String::class.java, arr2)
}

/**
 * Shape of the exception call sites: an Object and two longs, returning an IllegalStateException.
 */
private fun type2(): MethodType {
    val arr3 = arrayOfNulls<Class<*>>(3)
    arr3[0] = Any::class.java
    arr3[1] = java.lang.Long.TYPE
    arr3[2] = java.lang.Long.TYPE
    return MethodType.methodType(IllegalStateException::class.java, arr3)
}

/**
 * Guard call site for the document getter, stored in cell 0.
 */
private fun site0(arg0: Long, arg1: Long): String? {
    var callSite = CallSiteLinkage.cells.get(0)
    if (callSite == null) {
        callSite = try {
            // Linking runs the bootstrap with (lookup, name, type) and stores either the checked
            // CallSite or the linkage error.
            CallSiteLinkage.keep(0, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(0, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        // invokeExact needs the call's types to match the target exactly; CallSiteLinkage.site has
        // already checked that the target type equals type1.
        return callSiteValue.target.invokeExact(arg0, arg1) as String?
    } catch (thrown: Throwable) {
        // Any failure, including a stored linkage error thrown by get, gives a non-null value, so
        // the guard never returns null because of an error.
        return ""
    }
}

/**
 * First exception call site on the document path (cell 2). Unlike the guards, its failures are
 * rethrown through pass.
 */
private fun site1(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(2)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(2, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(2, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        // Rethrows the failure itself; pass never returns a value.
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Outer exception call site on the document path (cell 3); its result is the exception the getter
 * throws.
 */
private fun site2(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(3)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(3, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(3, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Guard for the editor getter (cell 4); like site0, it returns a non-null value on any failure.
 */
private fun site3(arg0: Long, arg1: Long): String? {
    var callSite = CallSiteLinkage.cells.get(4)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(4, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(4, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1) as String?
    } catch (thrown: Throwable) {
        return ""
    }
}

/**
 * Inner exception call site on the editor path (cell 5).
 */
private fun site4(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(5)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(5, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(5, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Outer exception call site on the editor path (cell 6).
 */
private fun site5(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(6)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(6, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(6, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Guard for the suspend suppression overload (cell 7).
 */
private fun site6(arg0: Long, arg1: Long): String? {
    var callSite = CallSiteLinkage.cells.get(7)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(7, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(7, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1) as String?
    } catch (thrown: Throwable) {
        return ""
    }
}

/**
 * Exception call site of the type2 shape bound to cell 8; sites 8 to 14 follow the same pattern on
 * cells 9 to 15.
 */
private fun site7(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(8)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(8, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(8, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site8(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(9)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(9, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(9, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site9(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(10)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(10, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(10, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site10(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(11)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(11, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(11, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site11(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(12)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(12, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(12, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site12(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(13)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(13, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(13, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site13(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(14)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(14, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(14, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site14(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(15)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(15, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(15, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Exception call site for the suspend overload's lookup (cell 16), used alone rather than nested.
 */
private fun site15(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(16)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(16, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(16, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * A guard-shaped call site (cell 17) that, unlike the other type1 sites, rethrows its failures
 * instead of returning a value.
 */
private fun site16(arg0: Long, arg1: Long): String? {
    var callSite = CallSiteLinkage.cells.get(17)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(17, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(17, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1) as String?
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Exception call sites bound to cells 18 and 19, with the same pattern as above.
 */
private fun site17(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(18)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(18, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(18, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

private fun site18(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(19)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(19, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(19, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Guard for the lifetime suppression overload (cell 20).
 */
private fun site19(arg0: Long, arg1: Long): String? {
    var callSite = CallSiteLinkage.cells.get(20)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(20, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type1()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(20, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1) as String?
    } catch (thrown: Throwable) {
        return ""
    }
}

/**
 * Inner exception call site of the lifetime overload (cell 21).
 */
private fun site20(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(21)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(21, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(21, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Outer exception call site of the lifetime overload; it uses cell 22, the last index of the
 * 23-cell array.
 */
private fun site21(arg0: Any, arg1: Long, arg2: Long): IllegalStateException {
    var callSite = CallSiteLinkage.cells.get(22)
    if (callSite == null) {
        callSite = try {
            CallSiteLinkage.keep(22, CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "", type2()), null)
        } catch (error: LinkageError) {
            CallSiteLinkage.keep(22, null, error)
        }
    }
    try {
        val callSiteValue = callSite.get() as CallSite
        return callSiteValue.target.invokeExact(arg0, arg1, arg2) as IllegalStateException
    } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
    }
}

/**
 * Holds one linking result: the linked value, or the LinkageError to rethrow. Exactly one of the
 * two is meant to be used by get.
 */
private class CallSiteLinkage(private val value: Any?, private val error: LinkageError?) {

    /** Returns the linked value, or throws the stored linkage error. */
    fun get(): Any? {
        val error = this.error
        // A stored error is thrown on every get, so a failed link fails the same way each time.
        if (error != null) throw error
        return this.value
    }

    companion object {

        /** Published linkage outcome for each call site. */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(23)

        /** Publishes one linkage outcome; the first one stored wins. */
        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first result is stored for a cell; a result from a thread that lost the
            // race is discarded.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            // Returns whatever the cell holds after the compare-and-set, so racing threads all go
            // on with the same result.
            return cells.get(cell)!!
        }

        /** Runs the bootstrap method and checks the call site it returns. */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                // The arguments are (lookup, name, type), so arguments[2] is the requested
                // MethodType.
                val made = bootstrap.invokeWithArguments(*arguments)
                // A bootstrap that returns something other than a CallSite is rejected here; the
                // Throwable branch below wraps this exception in a BootstrapMethodError.
                if (made !is CallSite) throw ClassCastException()
                // A target whose type differs from the requested one is rejected, so the later
                // invokeExact calls cannot meet a mismatched signature.
                if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                return made
            } catch (error: Error) {
                // Errors pass through unchanged, so a LinkageError from the bootstrap keeps its
                // own type.
                throw error
            } catch (thrown: Throwable) {
                // Any other throwable, including the two checks above, is wrapped in a
                // BootstrapMethodError. That is a LinkageError, so the callers' catch blocks store
                // it.
                throw BootstrapMethodError(thrown)
            }
        }

        /** Runs a bootstrap method that yields a constant value. */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
                val type = bootstrap.type()
                // The bootstrap must take at least two parameters, the first being a Lookup, or it
                // is rejected.
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup::class.java) {
                    throw BootstrapMethodError()
                }
                // Here arguments[2] is a Class, and invoking the identity handle for it adapts the
                // bootstrap's result to that class.
                return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
            } catch (error: Error) {
                throw error
            } catch (thrown: Throwable) {
                throw BootstrapMethodError(thrown)
            }
        }

        /** Converts an ordinary reflective link failure into the JVM linkage error family. */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            // A LinkageError already present as the cause is returned as is.
            if (cause is LinkageError) return cause
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures. For example, a NoSuchMethodException becomes a
            // NoSuchMethodError with the same message.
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
            // The cause is the original cause if there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.cause ?: thrown)
            return error
        }

        /** Rethrows the given throwable unchanged. */
        fun pass(thrown: Throwable): RuntimeException {
            // Always throws; the RuntimeException return type only lets callers write throw
            // pass(t), and the thrown object is the original throwable.
            throw thrown
        }
    }
}
