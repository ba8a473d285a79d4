/*
 * Builds a direct connection link for a project and answers whether a client id belongs to the
 * controller in unattended mode. The link joins the manager's connection address, a single-use
 * token, the link parameter and build details, with fixed text pieces taken from a string table.
 * unpackStrings fills encodedStrings when the file loads; decodeString turns one entry into text
 * on first request and caches it in decodedStrings. jreBuild reads a file: a properties file under
 * the community home when running from sources, otherwise a file inside the plugin's directory.
 */
@file:JvmName("UnattendedHostManagerKt")

package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.util.io.inputStream
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.SpinWait
import com.jetbrains.rdserver.connection.LinkParameterService
import java.nio.file.Path
import java.util.Properties

/**
 * Filled once at file initialization; decodeString only reads entries from it by slot.
 */
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * Same 25 slots as the table; a null entry means that slot has not been decoded yet.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(25)

/**
 * The token is created or reused before the address is checked, so a token can exist even when
 * this returns null.
 */
fun Project.remoteDevDirectLink(): String? {
    // Converting the Long to Int keeps only its low 32 bits; that value is the key for every
    // decodeString call below.
    val key = 57783226130309L.toInt()
    val manager = UnattendedHostManager.getInstance()
    if (!manager.isConnectibleViaDirectOnly) return null

    val token = UnattendedHostProjectService.getInstance(this).createOrGetSingleUseConnectionToken()
    // Just try to cheaply wait for the address to appear
    SpinWait.spinUntil(Lifetime.Eternal, 500) {
        manager.remoteDevConnectionAddress != null
    }

    val address = manager.remoteDevConnectionAddress ?: return null
    val linkParameter = LinkParameterService.getInstance().linkParameter()

    val appInfo = ApplicationInfo.getInstance()
    // Leading letters and hyphens are dropped, e.g. a build printed as "IU-231.1234" becomes
    // "231.1234".
    val ideVersion = appInfo.build.toString().dropWhile { it.isLetter() || it == '-' }
    val ideProductCode = appInfo.build.productCode
    // jreBuild is read anew here, so this line does file I/O and throws if that read fails.
    val jreVersion = jreBuild?.let { decodeString(1263908010 - 44159, -1263908010 - -16204, key) + it } ?: ""
    // Pieces are joined in a fixed order: a leading text piece, the host address and second pair
    // element, then token, product code, link parameter and version, each preceded by its own
    // decoded separator.
    return decodeString(1263908010 - 44160, -1263908010 - -15435, key) +
            address.first.hostAddress + "" + address.second +
            decodeString(1263908010 - 44157, 1263908010 - 21166, key) + token +
            decodeString(1263908010 - 44158, -1263908010 - -25292, key) + ideProductCode +
            decodeString(1263908010 - 44155, -1263908010 - -29757, key) + linkParameter +
            decodeString(1263908010 - 44156, -1263908010 - -33328, key) + ideVersion +
            jreVersion
}

fun isControllerClientId(clientId: ClientId): Boolean {
    val manager = UnattendedHostManager.getInstance()
    // Outside unattended mode the manager's per-client check is never consulted.
    if (!manager.isUnattendedMode) return false
    return manager.isControllerClientId(clientId)
}

val isUnderControllerClientId: Boolean
    get() {
        // Evaluated on every access against whichever ClientId is current at that moment.
        return isControllerClientId(ClientId.current)
    }

val jreBuild: String
    get() {
        // Not cached; every access repeats the file read below.
        val key = 52553819468253L.toInt()
        if (PluginManagerCore.isRunningFromSources()) {
            // Three decoded segments are resolved in order under the community home path.
            val jre = Path
                .of(PathManager.getCommunityHomePath())
                .resolve(decodeString(-599645250 - -17059, -599645250 - -19560, key))
                .resolve(decodeString(-599645250 - -17058, -599645250 - 988, key))
                .resolve(decodeString(-599645250 - -17061, 599645250 + 9096, key))
            return jre.inputStream().use {
                val p = Properties()
                p.load(it)
                // Only one property of the loaded file is returned; the stream is closed by use
                // before returning.
                p.getProperty(decodeString(-599645250 - -17063, -599645250 - -6682, key))
            }
        }

        // Finds the plugin that owns UnattendedHostManager and fails with an error naming that
        // class when none is found; the file's bytes are decoded as UTF-8.
        return (PluginManager.getPluginByClass(UnattendedHostManager::class.java)
            ?: error(decodeString(-599645250 - -17065, 599645250 - 2164, key) + UnattendedHostManager::class.java.name)).pluginPath.resolve(
            decodeString(-599645250 - -17067, 599645250 - 5099, key)
        ).inputStream().use { it.readAllBytes() }.decodeToString()
    }

// Builds the masked string table from two length-prefixed blobs.
private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(25)
    // The second blob continues at the slot after the first one's last entry, so the order of
    // these two calls fixes each entry's slot.
    val count = unpackBlob("", 5, 63, strings, 0)
    unpackBlob("", 4, 40, strings, count)
    return strings
}

// Each chunk is followed by the length of the next one; the first length is given.
private fun unpackBlob(blob: String, firstLength: Int, mask: Int, strings: Array<String?>, start: Int): Int {
    if (blob.isEmpty()) return start
    var count = start
    var length = firstLength
    // Starts at -1 so the increment at the loop top lands on 0 for the first chunk; later it skips
    // the length character.
    var position = -1
    while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
            // Each character is unmasked with the fixed per-blob mask combined with a value chosen
            // by its index within the chunk.
            chars[j] = (chars[j].code xor (mask xor blobMask(j))).toChar()
        }
        strings[count++] = String(chars).intern()
        position += length
        // Reaching the end of the blob right after a chunk ends the walk; the returned count is
        // the next free slot.
        if (position >= blob.length) return count
        length = blob[position].code
    }
}

/**
 * The values repeat every seven characters, so index 7 uses the same value as index 0.
 */
private fun blobMask(index: Int): Int = when (index % 7) {
    0 -> 77
    1 -> 41
    2 -> 93
    3 -> 33
    4 -> 5
    5 -> 7
    else -> 97
}

// Decodes a table entry on first use and caches the result.
private fun decodeString(id: Int, seed: Int, key: Int): String {
    // Keeps the low 16 bits of id, key and a constant combined by xor; the result must fall within
    // the 25 slots.
    val slot = (id xor key xor 0xffffd7bc.toInt()) and 0xffff
    if (decodedStrings[slot] == null) {
        // A slot with no table entry yields an empty result, and nothing is cached for it.
        val chars = (encodedStrings[slot] ?: return "").toCharArray()
        // The low byte of the first stored character, passed through substitute, is subtracted
        // from both starting masks.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = seed xor key
        // The even mask comes from the low byte of seed xor key and the odd mask from the next
        // byte; a negative difference is wrapped into 0 to 255.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
            evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
            oddMask += 256
        }
        // Even and odd positions each use their own running mask, so each character's decoding
        // depends on every earlier character of the same parity.
        for (j in chars.indices) {
            if (j % 2 == 0) {
                chars[j] = (chars[j].code xor evenMask).toChar()
                // The mask is rotated right by 3 within 8 bits and mixed with the decoded
                // character, e.g. mask 1 rotates to 32 and a decoded 65 makes it 97.
                evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
            } else {
                chars[j] = (chars[j].code xor oddMask).toChar()
                oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
            }
        }
        decodedStrings[slot] = String(chars).intern()
    }
    // The entry is non-null here because the branch above assigns it whenever it was missing.
    return decodedStrings[slot]!!
}

/**
 * Byte values 0 to 254 each have an explicit mapping; any other input, including 255, maps to 161.
 */
private fun substitute(value: Int): Int = when (value) {
    0 -> 56
    1 -> 190
    2 -> 216
    3 -> 87
    4 -> 242
    5 -> 243
    6 -> 73
    7 -> 200
    8 -> 191
    9 -> 227
    10 -> 233
    11 -> 127
    12 -> 155
    13 -> 217
    14 -> 118
    15 -> 163
    16 -> 83
    17 -> 112
    18 -> 74
    19 -> 103
    20 -> 237
    21 -> 38
    22 -> 75
    23 -> 215
    24 -> 24
    25 -> 183
    26 -> 65
    27 -> 192
    28 -> 140
    29 -> 76
    30 -> 66
    31 -> 11
    32 -> 120
    33 -> 33
    34 -> 110
    35 -> 157
    36 -> 52
    37 -> 89
    38 -> 244
    39 -> 209
    40 -> 179
    41 -> 195
    42 -> 31
    43 -> 246
    44 -> 126
    45 -> 220
    46 -> 54
    47 -> 82
    48 -> 253
    49 -> 29
    50 -> 225
    51 -> 32
    52 -> 245
    53 -> 121
    54 -> 122
    55 -> 212
    56 -> 119
    57 -> 232
    58 -> 214
    59 -> 205
    60 -> 8
    61 -> 196
    62 -> 57
    63 -> 101
    64 -> 49
    65 -> 5
    66 -> 58
    67 -> 25
    68 -> 88
    69 -> 64
    70 -> 149
    71 -> 198
    72 -> 91
    73 -> 1
    74 -> 42
    75 -> 20
    76 -> 135
    77 -> 236
    78 -> 250
    79 -> 86
    80 -> 203
    81 -> 142
    82 -> 105
    83 -> 162
    84 -> 6
    85 -> 46
    86 -> 94
    87 -> 43
    88 -> 228
    89 -> 63
    90 -> 229
    91 -> 111
    92 -> 251
    93 -> 100
    94 -> 78
    95 -> 197
    96 -> 90
    97 -> 144
    98 -> 22
    99 -> 48
    100 -> 171
    101 -> 10
    102 -> 81
    103 -> 93
    104 -> 213
    105 -> 17
    106 -> 80
    107 -> 132
    108 -> 231
    109 -> 222
    110 -> 206
    111 -> 194
    112 -> 234
    113 -> 130
    114 -> 221
    115 -> 79
    116 -> 181
    117 -> 177
    118 -> 114
    119 -> 254
    120 -> 97
    121 -> 143
    122 -> 136
    123 -> 150
    124 -> 92
    125 -> 102
    126 -> 133
    127 -> 70
    128 -> 62
    129 -> 84
    130 -> 9
    131 -> 145
    132 -> 223
    133 -> 189
    134 -> 146
    135 -> 67
    136 -> 207
    137 -> 16
    138 -> 211
    139 -> 255
    140 -> 165
    141 -> 61
    142 -> 113
    143 -> 13
    144 -> 168
    145 -> 137
    146 -> 241
    147 -> 193
    148 -> 238
    149 -> 188
    150 -> 134
    151 -> 154
    152 -> 2
    153 -> 71
    154 -> 152
    155 -> 252
    156 -> 109
    157 -> 187
    158 -> 77
    159 -> 40
    160 -> 240
    161 -> 239
    162 -> 47
    163 -> 185
    164 -> 248
    165 -> 51
    166 -> 41
    167 -> 129
    168 -> 85
    169 -> 23
    170 -> 104
    171 -> 156
    172 -> 39
    173 -> 210
    174 -> 50
    175 -> 55
    176 -> 151
    177 -> 226
    178 -> 170
    179 -> 128
    180 -> 208
    181 -> 148
    182 -> 21
    183 -> 96
    184 -> 169
    185 -> 99
    186 -> 107
    187 -> 201
    188 -> 159
    189 -> 167
    190 -> 182
    191 -> 59
    192 -> 60
    193 -> 153
    194 -> 14
    195 -> 108
    196 -> 27
    197 -> 117
    198 -> 18
    199 -> 98
    200 -> 147
    201 -> 125
    202 -> 69
    203 -> 174
    204 -> 37
    205 -> 68
    206 -> 166
    207 -> 218
    208 -> 124
    209 -> 106
    210 -> 53
    211 -> 28
    212 -> 158
    213 -> 45
    214 -> 164
    215 -> 176
    216 -> 36
    217 -> 180
    218 -> 7
    219 -> 0
    220 -> 44
    221 -> 4
    222 -> 131
    223 -> 139
    224 -> 202
    225 -> 95
    226 -> 172
    227 -> 249
    228 -> 230
    229 -> 199
    230 -> 3
    231 -> 115
    232 -> 12
    233 -> 72
    234 -> 178
    235 -> 247
    236 -> 116
    237 -> 123
    238 -> 160
    239 -> 186
    240 -> 34
    241 -> 219
    242 -> 138
    243 -> 141
    244 -> 224
    245 -> 15
    246 -> 30
    247 -> 173
    248 -> 204
    249 -> 35
    250 -> 175
    251 -> 19
    252 -> 235
    253 -> 184
    254 -> 26
    else -> 161
}
