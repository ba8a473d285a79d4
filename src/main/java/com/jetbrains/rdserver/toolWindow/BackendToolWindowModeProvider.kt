/*
 * Chooses how a backend tool window identified by a string id is extracted for a given client, as
 * a ToolWindowExtractorMode. getBackendToolWindowMode tries several sources in a fixed order and
 * stops at the first one that answers; getDefaultMode is the last resort. Every literal id,
 * registry key and message key is fetched through decryptString. decryptString reads a table that
 * unpackStrings builds once when the object is initialized, and it stores each decoded entry in
 * decryptedStrings so later calls reuse it.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.intellij.util.PlatformUtils
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

object BackendToolWindowModeProvider {
  // Per-position masks applied when unpacking the string table
  private val CHUNK_MASKS = intArrayOf(116, 31, 34, 13, 110, 101, 4)

  // Key offsets selected by the first character of a table entry
  private val KEY_OFFSETS = intArrayOf(
    211, 192, 77, 13, 27, 87, 5, 202, 100, 53,
    180, 152, 107, 110, 131, 227, 210, 217, 219, 83,
    225, 101, 3, 125, 196, 235, 212, 233, 43, 48,
    28, 29, 12, 89, 151, 201, 82, 130, 172, 4,
    103, 67, 102, 116, 36, 121, 134, 41, 60, 150,
    119, 34, 84, 248, 191, 216, 193, 57, 51, 93,
    156, 132, 242, 65, 109, 173, 240, 2, 229, 127,
    10, 44, 81, 79, 80, 162, 92, 236, 120, 46,
    141, 159, 140, 208, 11, 249, 220, 74, 244, 183,
    187, 122, 68, 166, 167, 158, 190, 239, 69, 147,
    178, 226, 30, 85, 16, 123, 218, 245, 97, 146,
    168, 76, 194, 47, 186, 247, 164, 189, 135, 148,
    71, 215, 149, 223, 19, 96, 98, 52, 113, 78,
    33, 176, 204, 234, 143, 230, 129, 128, 169, 124,
    118, 255, 62, 95, 246, 177, 181, 243, 38, 214,
    90, 14, 144, 228, 205, 55, 209, 221, 72, 20,
    91, 133, 237, 75, 199, 108, 35, 206, 56, 153,
    70, 94, 42, 31, 207, 161, 126, 251, 0, 24,
    241, 111, 179, 86, 195, 200, 114, 184, 37, 32,
    39, 170, 197, 137, 49, 22, 25, 106, 185, 17,
    171, 232, 40, 117, 188, 1, 115, 145, 6, 138,
    66, 160, 64, 213, 253, 73, 174, 105, 23, 136,
    198, 61, 112, 154, 7, 250, 59, 26, 63, 231,
    163, 8, 142, 54, 252, 45, 254, 203, 88, 9,
    222, 182, 99, 224, 165, 139, 104, 155, 18, 58,
    50, 175, 21, 15, 238, 157
  )

  /**
   * Built eagerly during object initialization; any of its 17 slots that no segment fills stays
   * null.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Indexed by the same slot as encryptedStrings and filled lazily, one entry per first successful
   * lookup.
   */
  private val decryptedStrings = arrayOfNulls<String>(17)

  /**
   * Precedence is a null id, then the registry override, the client's extractor, the extension
   * point, the factory type, and finally the defaults.
   */
  fun getBackendToolWindowMode(id: String?, clientId: ClientId): ToolWindowExtractorMode {
    if (id == null) {
      return ToolWindowExtractorMode.DISABLE
    }
    // The registry override wins over every later source, including a registered extractor.
    getForcedMode(id)?.let { return it }

    val extractor = id.findViewModelExtractor(clientId)
    if (extractor != null) {
      return extractor.mode
    }

    val ep = ToolWindowExtractorEP.EP_NAME.findFirstSafe { it.id == id }
    if (ep != null) {
      return ep.mode
    }

    // A view-model factory without any explicit mode is always treated per client.
    if (id.findToolWindowFactory() is ViewModelToolWindowFactory) {
      return ToolWindowExtractorMode.PER_CLIENT
    }

    return getDefaultMode(id, clientId)
  }

  /**
   * A fixed set of ids is mirrored; everything else depends on whether the client is the
   * unattended host's controller.
   */
  private fun getDefaultMode(id: String, clientId: ClientId): ToolWindowExtractorMode {
    if (id == decryptString(1211699721, -1211697703, -1211712654)) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (id == decryptString(1211699726, 1211706120, -1211712654)) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (id == decryptString(1211699727, -1211702054, -1211712654)) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (id == decryptString(1211699724, 1211721921, -1211712654)) {
      return ToolWindowExtractorMode.MIRROR
    }
    if (id == decryptString(1211699725, 1211725130, -1211712654)) {
      return ToolWindowExtractorMode.MIRROR
    }
    // This id is mirrored only while the registry flag is on; otherwise it falls through to the
    // unattended check.
    if (id == decryptString(1211699714, -1211717126, -1211712654) &&
        Registry.`is`(decryptString(1211699715, 1211722705, -1211712654))) {
      return ToolWindowExtractorMode.MIRROR
    }

    val manager = UnattendedHostManager.getInstance()
    // Both conditions are required, so a controller outside unattended mode still gets FALLBACK.
    return if (manager.isUnattendedMode && manager.isControllerClientId(clientId)) {
      ToolWindowExtractorMode.PROJECTOR_STEALING
    } else {
      ToolWindowExtractorMode.FALLBACK
    }
  }

  /**
   * True for exactly one id.
   */
  fun isSafeToolWindow(id: String): Boolean {
    return id == decryptString(-300122852, 300135736, 300143727)
  }

  /**
   * Returns null when the registry value is empty, when no entry's key equals id, or when every
   * matching entry names an unknown mode.
   */
  private fun getForcedMode(id: String): ToolWindowExtractorMode? {
    val value = Registry.stringValue(decryptString(1163308599, -1163322480, -1163327677))
    if (value.isEmpty()) return null

    for (s in value.split(*charArrayOf())) {
      // limit = 2 keeps any further separators inside the value part.
      val chunks = s.split(*charArrayOf(), limit = 2)
      // Entries that do not split into a key and a value are ignored.
      if (chunks.size != 2) continue

      val key = chunks[0].trim()
      val value = chunks[1].trim()

      if (id == key) {
        try {
          return ToolWindowExtractorMode.valueOf(value)
        }
        catch (e: IllegalArgumentException) {
          logger<BackendToolWindowModeProvider>().warn(e)
        }
      }
    }
    return null
  }

  fun getSupportedToolWindowsList(): String {
    // CLion and AppCode get a different message key from every other IDE.
    if (PlatformUtils.isCLion() || PlatformUtils.isAppCode()) {
      return CodeWithMePluginBundle.message(decryptString(371055153, -371051153, -371035322))
    }
    return CodeWithMePluginBundle.message(decryptString(371055150, -371034694, -371035322))
  }

  // Unpacks the masked string table: two packed segments of length-prefixed chunks,
  // the first chunk of each segment having a fixed length
  private fun unpackStrings(): Array<String?> {
    val table = arrayOfNulls<String>(17)
    var count = 0
    // Each pair holds one segment's data and the length of its first chunk; later chunk lengths
    // are read from the data itself.
    for ((data, firstLength) in listOf("" to 8, "" to 49)) {
      var length = firstLength
      var offset = -1
      // An empty segment adds nothing and leaves count unchanged.
      if (data.isEmpty()) continue
      while (true) {
        // Starts from -1 so the first chunk begins at 0; on later passes this skips the length
        // character just read.
        offset++
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Position j is XORed with 49 xor CHUNK_MASKS[j % 7], so the mask repeats every 7
          // characters; position 0 uses 49 xor 116 = 69.
          chars[j] = (chars[j].code xor (49 xor CHUNK_MASKS[j % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= data.length) break
        // The character after a chunk gives the next chunk's length.
        length = data[offset].code
      }
    }
    return table
  }

  // Decodes a table entry on first use and caches the result
  private fun decryptString(index: Int, seed: Int, key: Int): String {
    // Only the low 16 bits of the combined value select the slot shared by both arrays.
    val slot = (index xor key xor 0xffffa978.toInt()) and 0xffff
    decryptedStrings[slot]?.let { return it }
    // A missing table entry yields "" and is not cached.
    val chars = (encryptedStrings[slot] ?: return "").toCharArray()
    // The low byte of the first character indexes all 256 KEY_OFFSETS entries, so the lookup stays
    // in range.
    val offset = KEY_OFFSETS[chars[0].code and 0xff]
    val mixed = seed xor key
    // Wraps into 0..255; a low byte of 10 with offset 211 gives 10 - 211 + 256 = 55.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate keys. After each character its key is rotated right by 3
    // within a byte and XORed with the decoded character, so each output depends on earlier ones
    // of the same parity.
    for (j in chars.indices) {
      if (j % 2 == 0) {
        chars[j] = (chars[j].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
      }
      else {
        chars[j] = (chars[j].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
      }
    }
    val result = String(chars).intern()
    decryptedStrings[slot] = result
    return result
  }
}
