/*
 * Turns a NewItemSimplePopupPanel into a remote UI control tree. convert walks the Swing
 * components beneath the panel, converts each one through RdConverter.convertComponent, and picks
 * out the first text box and the first tree grid. The text box is wrapped in a behavior control
 * whose keyboard listeners forward Enter to the panel's text field and move the grid's selection
 * with the up and down shortcuts; activating a grid line also forwards to the text field. Every
 * subscription is bound to the lifetime passed to convert. The companion unpacks its packed
 * strings once when the class loads, and decodeString decodes them on demand.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.util.stringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import javax.swing.JComponent

/**
 * Stateless per call: all state a conversion needs is captured in closures bound to the lifetime
 * of that call, and only the companion holds state shared across instances.
 */
class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {

    /**
     * The companion's fields are shared by every converter instance in the JVM.
     */
    companion object {
        /**
         * Plain nullable field with no synchronization; it is written only through setSharedKey.
         */
        private var sharedKey: String? = null
        /**
         * Filled by the init block with the unpacked, still-encoded strings, indexed by the same
         * slot numbers that decodeString computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Lazy cache parallel to encodedStrings: a slot stays null until decodeString decodes that
         * entry.
         */
        private val decodedStrings: Array<String?>

        init {
            // Unpacks two length-prefixed blocks of encoded strings
            val strings = arrayOfNulls<String>(7)
            // count is the next free slot in strings; it keeps growing across both blocks, so the
            // second block's entries follow the first block's.
            var count = 0
            var data = ""
            // The first chunk of each block has a fixed length (9 in the first block, 27 in the
            // second); every later chunk's length is read from the character that comes before it.
            var chunkLength = 9
            // Starts at -1 because each pass increments pos before reading, which also skips the
            // length character on later passes.
            var pos = -1
            // Per-block base key, reset to 25 when the second block starts.
            var key = 44
            var secondBlock = false
            while (true) {
                // With no data to unpack, the loop ends without writing any slot.
                if (data.isEmpty()) break
                pos++
                val chars = data.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats every 7 characters, so the character at j = 9 uses the same
                    // mask as j = 2.
                    val mask = when (j % 7) {
                        0 -> 33
                        1 -> 115
                        2 -> 34
                        3 -> 125
                        4 -> 46
                        5 -> 7
                        else -> 74
                    }
                    // Each character is XORed with key xor mask, so both the block key and the
                    // position inside the chunk affect the result.
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                // Strings are interned so that equal values share one instance.
                strings[count++] = String(chars).intern()
                // Moves pos to the character just after the chunk; if one exists, its code is the
                // next chunk's length and the next pass skips over it.
                pos += chunkLength
                if (pos < data.length) {
                    chunkLength = data[pos].code
                    continue
                }
                // The end of the first block switches state to the second block; the end of the
                // second block ends the loop.
                if (secondBlock) break
                secondBlock = true
                data = ""
                chunkLength = 27
                pos = -1
                key = 25
            }
            // The arrays are assigned after the loop so that both vals are set exactly once.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(7)
        }

        /**
         * JvmStatic exposes this as a static method to Java callers; the value is shared by all
         * instances.
         */
        @JvmStatic
        fun setSharedKey(key: String?) {
            sharedKey = key
        }

        /**
         * Returns whatever setSharedKey last stored, or null if it was never called.
         */
        @JvmStatic
        fun getSharedKey(): String? = sharedKey

        // Decodes one of the packed strings on first use and caches it
        private fun decodeString(id: Int, salt: Int, seed: Int): String {
            // The slot index comes from id xor seed xor 0x4cee, cut down to 16 bits.
            val index = (id xor seed xor 0x4cee) and 0xffff
            // Each slot is decoded only once; later calls return the cached string.
            if (decodedStrings[index] == null) {
                // A slot with no encoded data yields an empty string, and nothing is cached for
                // it.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The first encoded character's low byte picks an offset from a fixed 256-entry
                // table; that offset is subtracted from both starting keys.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 252
                    1 -> 4
                    2 -> 134
                    3 -> 105
                    4 -> 77
                    5 -> 49
                    6 -> 218
                    7 -> 146
                    8 -> 221
                    9 -> 136
                    10 -> 149
                    11 -> 31
                    12 -> 144
                    13 -> 179
                    14 -> 171
                    15 -> 27
                    16 -> 139
                    17 -> 142
                    18 -> 192
                    19 -> 193
                    20 -> 78
                    21 -> 210
                    22 -> 178
                    23 -> 108
                    24 -> 255
                    25 -> 63
                    26 -> 88
                    27 -> 213
                    28 -> 205
                    29 -> 51
                    30 -> 168
                    31 -> 73
                    32 -> 141
                    33 -> 19
                    34 -> 23
                    35 -> 173
                    36 -> 59
                    37 -> 204
                    38 -> 119
                    39 -> 40
                    40 -> 87
                    41 -> 191
                    42 -> 186
                    43 -> 199
                    44 -> 48
                    45 -> 188
                    46 -> 226
                    47 -> 91
                    48 -> 247
                    49 -> 165
                    50 -> 53
                    51 -> 220
                    52 -> 225
                    53 -> 64
                    54 -> 117
                    55 -> 97
                    56 -> 120
                    57 -> 126
                    58 -> 29
                    59 -> 158
                    60 -> 76
                    61 -> 172
                    62 -> 170
                    63 -> 61
                    64 -> 0
                    65 -> 69
                    66 -> 156
                    67 -> 62
                    68 -> 21
                    69 -> 45
                    70 -> 208
                    71 -> 116
                    72 -> 197
                    73 -> 152
                    74 -> 9
                    75 -> 7
                    76 -> 130
                    77 -> 127
                    78 -> 83
                    79 -> 148
                    80 -> 112
                    81 -> 133
                    82 -> 202
                    83 -> 174
                    84 -> 242
                    85 -> 237
                    86 -> 138
                    87 -> 106
                    88 -> 84
                    89 -> 24
                    90 -> 22
                    91 -> 254
                    92 -> 30
                    93 -> 234
                    94 -> 39
                    95 -> 114
                    96 -> 185
                    97 -> 195
                    98 -> 125
                    99 -> 248
                    100 -> 147
                    101 -> 103
                    102 -> 13
                    103 -> 80
                    104 -> 227
                    105 -> 96
                    106 -> 65
                    107 -> 54
                    108 -> 200
                    109 -> 25
                    110 -> 93
                    111 -> 82
                    112 -> 50
                    113 -> 235
                    114 -> 2
                    115 -> 14
                    116 -> 162
                    117 -> 56
                    118 -> 245
                    119 -> 233
                    120 -> 41
                    121 -> 86
                    122 -> 6
                    123 -> 94
                    124 -> 90
                    125 -> 85
                    126 -> 109
                    127 -> 203
                    128 -> 249
                    129 -> 151
                    130 -> 198
                    131 -> 92
                    132 -> 81
                    133 -> 37
                    134 -> 8
                    135 -> 118
                    136 -> 57
                    137 -> 79
                    138 -> 175
                    139 -> 236
                    140 -> 222
                    141 -> 182
                    142 -> 244
                    143 -> 46
                    144 -> 70
                    145 -> 251
                    146 -> 52
                    147 -> 228
                    148 -> 157
                    149 -> 153
                    150 -> 36
                    151 -> 32
                    152 -> 232
                    153 -> 180
                    154 -> 20
                    155 -> 216
                    156 -> 55
                    157 -> 129
                    158 -> 176
                    159 -> 38
                    160 -> 1
                    161 -> 217
                    162 -> 145
                    163 -> 66
                    164 -> 102
                    165 -> 113
                    166 -> 189
                    167 -> 159
                    168 -> 89
                    169 -> 44
                    170 -> 137
                    171 -> 104
                    172 -> 238
                    173 -> 155
                    174 -> 107
                    175 -> 33
                    176 -> 209
                    177 -> 128
                    178 -> 211
                    179 -> 17
                    180 -> 10
                    181 -> 68
                    182 -> 253
                    183 -> 95
                    184 -> 18
                    185 -> 26
                    186 -> 110
                    187 -> 140
                    188 -> 115
                    189 -> 229
                    190 -> 219
                    191 -> 230
                    192 -> 3
                    193 -> 75
                    194 -> 207
                    195 -> 34
                    196 -> 201
                    197 -> 12
                    198 -> 122
                    199 -> 250
                    200 -> 132
                    201 -> 184
                    202 -> 42
                    203 -> 150
                    204 -> 101
                    205 -> 74
                    206 -> 100
                    207 -> 183
                    208 -> 181
                    209 -> 71
                    210 -> 212
                    211 -> 164
                    212 -> 35
                    213 -> 111
                    214 -> 131
                    215 -> 124
                    216 -> 215
                    217 -> 190
                    218 -> 223
                    219 -> 99
                    220 -> 239
                    221 -> 154
                    222 -> 135
                    223 -> 231
                    224 -> 15
                    225 -> 60
                    226 -> 67
                    227 -> 196
                    228 -> 160
                    229 -> 243
                    230 -> 246
                    231 -> 28
                    232 -> 194
                    233 -> 58
                    234 -> 214
                    235 -> 169
                    236 -> 240
                    237 -> 47
                    238 -> 241
                    239 -> 11
                    240 -> 161
                    241 -> 187
                    242 -> 163
                    243 -> 167
                    244 -> 224
                    245 -> 206
                    246 -> 5
                    247 -> 43
                    248 -> 16
                    249 -> 123
                    250 -> 143
                    251 -> 121
                    252 -> 177
                    253 -> 98
                    254 -> 72
                    else -> 166
                }
                // salt and seed are combined into one value: its low byte seeds the even-position
                // key and its second byte seeds the odd-position key.
                val mixed = salt xor seed
                // The subtraction can go negative and is wrapped back into 0..255; for example, a
                // low byte of 10 with an offset of 40 gives -30, which becomes 226.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // ushr 8 after masking to 16 bits takes the second byte, which is then offset and
                // wrapped in the same way.
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use two independent rolling keys.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // After each character the key is rotated right by 3 bits within 8 bits
                        // and XORed with the decoded character; for example, 9 rotates to 33
                        // before the XOR. Because of this chaining, the characters must be
                        // processed in order.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // The decoded string is cached in the slot's own position, so the same id, salt
                // and seed give the same instance.
                decodedStrings[index] = String(chars).intern()
            }
            // Non-null here because the branch above has either filled the slot or returned early.
            return decodedStrings[index]!!
        }
    }

    /**
     * Needs a live lifetime: every listener registered below is advised on it and is dropped when
     * it ends.
     */
    override fun convert(component: NewItemSimplePopupPanel, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // toInt keeps only the low 32 bits of the Long; the result is passed as the seed to
        // decodeString.
        val stringSeed = 59153019228885L.toInt()

        // Depth-first walk over the JComponent descendants, keeping only the components that
        // convert to a non-null control. The result is a lazy sequence, so each terminal call on
        // children runs the traversal and conversion again, stopping at its first match.
        val children = TreeTraverse.descendantsDfs(component as JComponent) { it.components.asSequence().filterIsInstance<JComponent>() }
                .map { descendantsComponent -> listOfNotNull(RdConverter.convertComponent(descendantsComponent, trackOptions, lifetime)).asSequence() }
                .flatten()

        // Only the first text box found in depth-first order is used.
        val textbox = children.filterIsInstance<BeTextBox>().firstOrNull()
        // The validation style is set only when a text box exists.
        textbox?.validationStyle?.set(ValidationStyle.InnerBorder)

        // The first tree grid found in depth-first order supplies the selectable lines.
        val treeGrid = children.filterIsInstance<BeTreeGrid>().firstOrNull()

        // Without a text box there is no behavior control, so no keyboard listeners are attached.
        val behaviorControl = if (textbox != null) BeBehaviorControl(textbox) else null
        // Enter triggers the panel's text field action, which makes Enter behave as submitting the
        // typed value.
        behaviorControl?.behavior?.add(BeShortcutListener(CommonShortcuts.ENTER.stringPresentation, true).apply {
            reaction.advise(lifetime) {
                // The isAlive check skips the action if the signal fires while the lifetime is
                // ending.
                if (lifetime.isAlive) component.textField.postActionEvent()
            }
        })

        // A grid whose fake root has zero or one child offers nothing to choose from, so it is
        // left out.
        if (treeGrid == null || treeGrid.fakeRoot.children.isEmpty() || treeGrid.fakeRoot.children.size == 1) {
            // Falls back to a label with decoded text only when there is neither a text box nor a
            // usable grid.
            return behaviorControl ?: label(decodeString(-1565369010 - -16625, -1565369010 - -21999, stringSeed))
        }
        // A grid without a text box is returned as it is, with no navigation listeners.
        if (behaviorControl == null) return treeGrid

        // The lines are captured once as a list at conversion time; rows added to the grid later
        // are not reached by the shortcuts below.
        val lines = treeGrid.descendantsOfType(BeTreeGridLine::class.java).toList()

        // Up moves to the line before the first selected one, stopping at 0. With no selection,
        // indexOfFirst gives -1, so the target is -2, clamped to 0, and the first line is
        // selected.
        behaviorControl.behavior.add(BeShortcutListener(CommonShortcuts.getMoveUp().stringPresentation).apply {
            reaction.advise(lifetime) {
                val selected = lines.indexOfFirst { line -> line.isSelected.value }
                val target = (selected - 1).coerceAtLeast(0)
                lines.getOrNull(target)?.isSelected?.set(true)
            }
        })
        // Down moves to the line after the first selected one, capped at the last index. With no
        // selection, -1 + 1 selects the first line; with an empty list the target is -1 and
        // getOrNull returns null, so nothing happens.
        behaviorControl.behavior.add(BeShortcutListener(CommonShortcuts.getMoveDown().stringPresentation).apply {
            reaction.advise(lifetime) {
                val selected = lines.indexOfFirst { line -> line.isSelected.value }
                val target = (selected + 1).coerceAtMost(lines.lastIndex)
                lines.getOrNull(target)?.isSelected?.set(true)
            }
        })
        // A line's signal submits through the text field the same way Enter does.
        lines.forEach { line ->
            line.signal.advise(lifetime) {
                if (lifetime.isAlive) component.textField.postActionEvent()
            }
        }

        // Places the text box control and the tree grid as two cells in a single row.
        return verticalGrid {
            row {
                cell(behaviorControl)
                cell(treeGrid)
            }
        }
    }
}
