/*
 * Replaces the platform's modal message dialog on the backend with an answer picked without
 * showing UI, except where a local or unattended controller client should still see the real
 * dialog. showMessageDialog first asks shouldDelegateToSuper; if not delegating, it logs the call,
 * classifies the option list as a MessageBoxType and returns an index. The companion object builds
 * its logging strings from stored character data when the class is loaded and decodes each one
 * lazily through decodeString. The decoded results are cached in decodedStrings, which is shared
 * across all instances.
 */
package com.jetbrains.rdserver.ui

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DoNotAskOption
import com.intellij.ui.messages.MessagesServiceImpl
import com.jetbrains.ide.model.notifications.MessageBoxType
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import java.awt.Component
import javax.swing.Icon

class BackendMessagesService : MessagesServiceImpl() {
  companion object {
    /**
     * Filled once during companion initialisation, so unpackStrings runs before any decodeString
     * call can index into it.
     */
    private val encodedStrings: Array<String> = unpackStrings()
    /**
     * Cache slot per encodedStrings index; a null slot means that string has not been decoded yet.
     */
    private val decodedStrings = arrayOfNulls<String>(5)
    private val logger = Logger.getInstance(BackendMessagesService::class.java)

    // Encoded strings are stored as length-prefixed chunks in two segments, each chunk masked per character
    private fun unpackStrings(): Array<String> {
      val result = ArrayList<String>(5)
      unpackSegment("", 7, 5, result)
      unpackSegment("", 11, 42, result)
      return result.toTypedArray()
    }

    /**
     * Splits data into chunks and unmasks each one into target. The first chunk is firstLength
     * chars long, and each later chunk's length is the code of the single char that follows the
     * previous chunk. Empty data adds nothing.
     */
    private fun unpackSegment(data: String, firstLength: Int, segmentMask: Int, target: MutableList<String>) {
      var chunkLength = firstLength
      var start = 0
      if (data.isEmpty()) return
      while (true) {
        val chars = data.substring(start, start + chunkLength).toCharArray()
        for (j in chars.indices) {
          val cycleMask = when (j % 7) {
            0 -> 14; 1 -> 9; 2 -> 121; 3 -> 49; 4 -> 60; 5 -> 110
            else -> 58
          }
          // The mask for each char is the segment mask xored with a 7-step cycle keyed on the
          // char's position within its chunk, so positions 0 and 7 use the same cycle value.
          chars[j] = (chars[j].code xor (segmentMask xor cycleMask)).toChar()
        }
        target.add(String(chars).intern())
        val end = start + chunkLength
        // Stops once a chunk reaches the end of data; otherwise the char at end is read as the
        // next length and skipped over.
        if (end >= data.length) break
        chunkLength = data[end].code
        start = end + 1
      }
    }

    /**
     * Fixed lookup for byte values 0..254; any other input, including 255, maps to 223.
     * decodeString uses it to turn the first stored char into the mask offset.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 144; 1 -> 244; 2 -> 132; 3 -> 203; 4 -> 166; 5 -> 189; 6 -> 20; 7 -> 0
      8 -> 157; 9 -> 51; 10 -> 169; 11 -> 145; 12 -> 49; 13 -> 31; 14 -> 4; 15 -> 122
      16 -> 78; 17 -> 82; 18 -> 198; 19 -> 179; 20 -> 17; 21 -> 9; 22 -> 147; 23 -> 234
      24 -> 30; 25 -> 196; 26 -> 143; 27 -> 123; 28 -> 173; 29 -> 39; 30 -> 164; 31 -> 46
      32 -> 13; 33 -> 207; 34 -> 226; 35 -> 84; 36 -> 93; 37 -> 92; 38 -> 243; 39 -> 87
      40 -> 155; 41 -> 103; 42 -> 219; 43 -> 216; 44 -> 220; 45 -> 159; 46 -> 61; 47 -> 232
      48 -> 193; 49 -> 90; 50 -> 64; 51 -> 195; 52 -> 79; 53 -> 184; 54 -> 75; 55 -> 165
      56 -> 240; 57 -> 146; 58 -> 26; 59 -> 72; 60 -> 114; 61 -> 40; 62 -> 7; 63 -> 16
      64 -> 229; 65 -> 217; 66 -> 235; 67 -> 171; 68 -> 230; 69 -> 108; 70 -> 65; 71 -> 36
      72 -> 24; 73 -> 23; 74 -> 50; 75 -> 110; 76 -> 170; 77 -> 201; 78 -> 119; 79 -> 113
      80 -> 208; 81 -> 47; 82 -> 128; 83 -> 138; 84 -> 43; 85 -> 246; 86 -> 231; 87 -> 14
      88 -> 25; 89 -> 53; 90 -> 237; 91 -> 239; 92 -> 175; 93 -> 224; 94 -> 221; 95 -> 197
      96 -> 73; 97 -> 187; 98 -> 120; 99 -> 12; 100 -> 42; 101 -> 180; 102 -> 98; 103 -> 101
      104 -> 168; 105 -> 100; 106 -> 54; 107 -> 192; 108 -> 2; 109 -> 251; 110 -> 222; 111 -> 32
      112 -> 205; 113 -> 134; 114 -> 71; 115 -> 126; 116 -> 130; 117 -> 214; 118 -> 44; 119 -> 124
      120 -> 209; 121 -> 167; 122 -> 112; 123 -> 77; 124 -> 60; 125 -> 163; 126 -> 211; 127 -> 63
      128 -> 248; 129 -> 190; 130 -> 158; 131 -> 242; 132 -> 199; 133 -> 104; 134 -> 206; 135 -> 153
      136 -> 74; 137 -> 140; 138 -> 69; 139 -> 156; 140 -> 176; 141 -> 29; 142 -> 210; 143 -> 177
      144 -> 178; 145 -> 3; 146 -> 5; 147 -> 94; 148 -> 204; 149 -> 129; 150 -> 19; 151 -> 118
      152 -> 148; 153 -> 21; 154 -> 162; 155 -> 152; 156 -> 253; 157 -> 250; 158 -> 154; 159 -> 172
      160 -> 141; 161 -> 160; 162 -> 161; 163 -> 1; 164 -> 131; 165 -> 10; 166 -> 6; 167 -> 41
      168 -> 35; 169 -> 52; 170 -> 80; 171 -> 213; 172 -> 33; 173 -> 37; 174 -> 56; 175 -> 15
      176 -> 58; 177 -> 135; 178 -> 95; 179 -> 238; 180 -> 247; 181 -> 182; 182 -> 183; 183 -> 81
      184 -> 202; 185 -> 55; 186 -> 88; 187 -> 218; 188 -> 116; 189 -> 181; 190 -> 70; 191 -> 109
      192 -> 227; 193 -> 107; 194 -> 111; 195 -> 27; 196 -> 150; 197 -> 188; 198 -> 115; 199 -> 99
      200 -> 28; 201 -> 142; 202 -> 149; 203 -> 127; 204 -> 254; 205 -> 185; 206 -> 233; 207 -> 38
      208 -> 136; 209 -> 194; 210 -> 62; 211 -> 97; 212 -> 228; 213 -> 236; 214 -> 76; 215 -> 106
      216 -> 191; 217 -> 225; 218 -> 212; 219 -> 83; 220 -> 215; 221 -> 200; 222 -> 121; 223 -> 133
      224 -> 86; 225 -> 252; 226 -> 34; 227 -> 117; 228 -> 91; 229 -> 18; 230 -> 139; 231 -> 105
      232 -> 137; 233 -> 102; 234 -> 45; 235 -> 67; 236 -> 186; 237 -> 8; 238 -> 85; 239 -> 22
      240 -> 249; 241 -> 57; 242 -> 11; 243 -> 151; 244 -> 255; 245 -> 66; 246 -> 48; 247 -> 59
      248 -> 89; 249 -> 245; 250 -> 96; 251 -> 68; 252 -> 174; 253 -> 241; 254 -> 125
      else -> 223
    }

    // Decodes one stored string on first use and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the combined id, key and constant select a slot; an index outside
      // encodedStrings yields "" instead of throwing.
      val index = (id xor key xor 0x50c0) and 0xffff
      if (index !in encodedStrings.indices) return ""
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index].toCharArray()
        // The offset comes from the low byte of the first stored char, which is read before any
        // char is unmasked.
        val offset = substitute(chars[0].code and 0xff)
        val mixed = seed xor key
        // Low byte of seed xor key minus offset, wrapped into 0..255; for example, a low byte of
        // 10 with offset 20 gives -10, then 246.
        var evenMask = (mixed and 0xff) - offset
        if (evenMask < 0) {
          evenMask += 256
        }
        // Same as evenMask but uses bits 8..15 of seed xor key.
        var oddMask = ((mixed and 0xffff) ushr 8) - offset
        if (oddMask < 0) {
          oddMask += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenMask).toChar()
            // Rotates the mask right by 3 within 8 bits, then mixes in the char just decoded, so
            // each char depends on all earlier ones at the same parity; for example, mask 0x09
            // rotates to 0x21 before the xor.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The check and the store are not synchronized, so concurrent first calls can both decode
        // the same string; they store equal interned values.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    private fun passThrough(e: RuntimeException): RuntimeException = e
  }

  override fun showMessageDialog(project: Project?,
                                 parentComponent: Component?,
                                 message: String?,
                                 title: String?,
                                 options: Array<out String>,
                                 defaultOptionIndex: Int,
                                 focusedOptionIndex: Int,
                                 icon: Icon?,
                                 doNotAskOption: DoNotAskOption?,
                                 alwaysUseIdeaUI: Boolean,
                                 helpId: String?
  ): Int {
    // Local clients and the controller client in unattended mode get the normal platform dialog
    // and its real user choice.
    if (shouldDelegateToSuper()) {
      return super.showMessageDialog(project, parentComponent, message, title, options, defaultOptionIndex, focusedOptionIndex, icon,
                                     doNotAskOption, alwaysUseIdeaUI, helpId)
    }

    val key = 2481989085718L.toInt()
    // Records title, message and options, because the caller receives an automatic answer and no
    // dialog appears.
    logger.info(decodeString(-502023465, 502036181, key) + title +
                decodeString(-502023468, -502032170, key) + message +
                decodeString(-502023467, -502028950, key) + options.joinToString())

    // Matches only exact option lists, in order, against the bundle's button texts. Any other
    // list, such as custom labels, falls back to OKCANCEL.
    val messageBoxType = when (options.toList()) {
      listOf(CommonBundle.getOkButtonText()) -> MessageBoxType.OK
      listOf(CommonBundle.getOkButtonText(), CommonBundle.getCancelButtonText()) -> MessageBoxType.OKCANCEL
      listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()) -> MessageBoxType.YESNO
      listOf(CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText(), CommonBundle.getCancelButtonText()) -> MessageBoxType.YESNOCANCEL
      else -> MessageBoxType.OKCANCEL
    }
    // A lone OK button has only index 0 to return.
    if (messageBoxType == MessageBoxType.OK) {
      return 0
    }

    val luckyUiHelper = BackendFeelLuckyUiHelper.getInstance()

    // The helper decides per title whether the caller's defaultOptionIndex may be returned as the
    // answer.
    if (luckyUiHelper.mayUseDefaultValueInMessageBox(title)) {
      return defaultOptionIndex
    }

    // YESNOCANCEL and OKCANCEL (including unmatched option lists) return -1, which is outside the
    // option indices. YESNO returns 1, the index of the No button in that list.
    return when (messageBoxType) {
      MessageBoxType.YESNOCANCEL -> -1
      MessageBoxType.OKCANCEL -> -1
      else -> 1
    }
  }

  /**
   * True when the current ClientId is the local one, or when the host is unattended and the call
   * comes from the controller client.
   */
  private fun shouldDelegateToSuper(): Boolean {
    if (ClientId.isCurrentlyUnderLocalId()) return true
    val unattendedHostManager = UnattendedHostManager.getInstance()
    return unattendedHostManager.isUnattendedMode && unattendedHostManager.isUnderControllerClientId()
  }
}
