/*
 * Records an editor's state at the moment an action ran, as an editor id plus one timestamp per
 * caret, and checks that state against the live backend editor. upgrade looks the editor up
 * through getData, then compares the caret count. It upgrades each caret timestamp against the
 * given set and compares the result with the real caret's offset and selection. It returns Success
 * with a rebuilt EditorTimestamp, Failure, or RetryRequest. The reason texts come from a string
 * table in the companion, which is decoded lazily and cached.
 */
package com.jetbrains.rdserver.actions.timestamps

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.EditorTimestampModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.actions.ActionTimestampKey
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.UpgradableTimestamp
import com.jetbrains.rdserver.editors.BackendEditorHost

/**
 * The model is built from the editor id and each caret's model. The caret list is kept for
 * upgrade, which pairs it by position with the editor's carets, so its order matters.
 */
class EditorTimestamp(
  textControlId: TextControlId,
  private val project: Project,
  private val caretTimestamps: List<CaretTimestamp>
) : UpgradableTimestamp<EditorTimestampModel>(
  NAME, EditorTimestampModel(
    textControlId,
    caretTimestamps.map { it.model }
  )) {

  companion object {
    // Packed string table, filled once from length-prefixed chunks
    private val encryptedStrings: Array<String?>
    /**
     * Cache shared by all instances and filled lazily by decodeString, one slot per table entry.
     */
    private val decodedStrings = arrayOfNulls<String>(15)

    /**
     * Splits each packed chunk into entries. The first entry's length comes from the triple, and
     * each later length is read from the character just before that entry. Entries are stored in
     * order.
     */
    init {
      val strings = arrayOfNulls<String>(15)
      var count = 0
      val chunkKeys = intArrayOf(26, 119, 31, 100, 116, 109, 118)
      for ((packed, firstLength, key) in listOf(Triple("", 9, 120), Triple("", 21, 75))) {
        var chunkLength = firstLength
        var position = -1
        if (packed.isEmpty()) continue
        while (true) {
          position++
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          for (index in chars.indices) {
            // Each character is XORed with the chunk key, itself XORed with one of seven rotating
            // keys chosen by the character's index.
            chars[index] = (chars[index].code xor (key xor chunkKeys[index % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          position += chunkLength
          if (position >= packed.length) break
          chunkLength = packed[position].code
        }
      }
      encryptedStrings = strings
    }

    /**
     * 256 entries, indexed by the low byte of an entry's first character. The value gives the
     * shift subtracted from both starting keys.
     */
    private val SUBSTITUTION = intArrayOf(
      160, 216, 134, 202, 146, 62, 172, 221, 40, 204,
      200, 170, 167, 194, 214, 142, 211, 132, 65, 21,
      192, 234, 24, 215, 50, 237, 52, 184, 144, 69,
      110, 72, 102, 228, 141, 16, 196, 53, 119, 152,
      145, 97, 238, 15, 100, 108, 115, 96, 138, 209,
      74, 88, 227, 242, 93, 253, 82, 229, 231, 175,
      42, 60, 249, 131, 224, 149, 47, 90, 5, 3,
      241, 159, 77, 107, 27, 219, 6, 189, 177, 98,
      9, 106, 51, 176, 86, 206, 32, 130, 205, 79,
      151, 0, 135, 193, 20, 121, 91, 37, 114, 182,
      181, 118, 154, 157, 89, 179, 199, 10, 116, 178,
      38, 129, 64, 127, 95, 212, 54, 254, 137, 7,
      61, 162, 11, 210, 232, 125, 43, 169, 39, 222,
      18, 188, 12, 29, 87, 207, 164, 81, 63, 31,
      250, 248, 201, 236, 148, 28, 85, 173, 113, 197,
      59, 246, 46, 161, 8, 33, 225, 185, 223, 128,
      73, 41, 243, 213, 195, 240, 183, 35, 14, 252,
      71, 217, 45, 56, 255, 67, 92, 101, 190, 166,
      75, 139, 155, 239, 226, 57, 84, 103, 23, 143,
      122, 55, 34, 171, 13, 120, 247, 36, 58, 156,
      83, 70, 180, 140, 186, 17, 133, 30, 208, 165,
      99, 147, 124, 66, 203, 19, 109, 25, 168, 163,
      78, 233, 68, 218, 80, 245, 94, 220, 26, 136,
      251, 244, 150, 22, 235, 117, 126, 123, 158, 44,
      198, 105, 4, 153, 76, 230, 187, 104, 174, 49,
      2, 111, 112, 1, 191, 48
    )

    /**
     * Registers this timestamp type under the platform's editor data key name.
     */
    val NAME = ActionTimestampKey<EditorTimestamp, EditorTimestampModel>(CommonDataKeys.EDITOR.name)

    // Decodes and caches one entry of the string table
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The index is masked to 16 bits and must land within the 15 slots, or the array access
      // throws.
      val index = (selector xor key xor 0x399a) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry yields "" and is not cached.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        val shift = SUBSTITUTION[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        // Wraps into 0..255, for example 10 - 20 = -10 becomes 246.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        // Even positions use evenKey and odd positions use oddKey. After each character, its key
        // is rotated right by 3 within 8 bits and XORed with the decoded character, so every
        // character depends on the earlier ones of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor chars[position].code) and 0xff
          } else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor chars[position].code) and 0xff
          }
        }
        // The cache is keyed only by index, so later calls return this value whatever seed they
        // pass.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  // Returns null when the backend has no remote editor of its own for the stored id.
  override fun getData(): Editor? {
    return BackendEditorHost.getInstance(project).tryGetOwnRemoteEditor(model.editorId)
  }

  override fun upgrade(actualSet: ActionTimestampSet): TimestampUpgradeResult {
    val stringKey = 29948543780743L.toInt()
    // Without an editor, the upgrade fails outright instead of asking for a retry.
    val localEditor = getData()
      ?: return TimestampUpgradeResult.Failure(decodeString(-263188560 - -28268, -263188560 - 3013, stringKey))

    val actualCaretModel = localEditor.caretModel

    // Checked before any caret is upgraded, and it ensures zip pairs every stored caret with a
    // real one.
    if (caretTimestamps.size != actualCaretModel.caretCount) {
      return TimestampUpgradeResult.Failure(decodeString(-263188560 - -28270, 263188560 - 7056, stringKey))
    }

    val actualCarets = localEditor.caretModel.allCarets

    val carets = mutableListOf<CaretTimestamp>()
    for ((caretTimestamp, actualCaret) in caretTimestamps.zip(actualCarets)) {

      val result = caretTimestamp.upgrade(actualSet)
      // A caret's Failure or RetryRequest is passed up unchanged and stops the loop.
      if (result !is TimestampUpgradeResult.Success)
        return result

      val upgradedModel = result.timestamp as CaretTimestamp

      // A moved caret asks for a retry rather than failing.
      if (actualCaret.offset != upgradedModel.model.offset.offset)
        return TimestampUpgradeResult.RetryRequest(decodeString(-263188560 - -28261, -263188560 - -24542, stringKey))

      run {
        val (modelSelectionStart, modelSelectionEnd) = upgradedModel.model.selection.range
        // Both ends of the selection must match exactly.
        if (actualCaret.selectionStart != modelSelectionStart || actualCaret.selectionEnd != modelSelectionEnd)
          return TimestampUpgradeResult.RetryRequest(decodeString(-263188560 - -28260, 263188560 - 24185, stringKey))
      }

      carets.add(upgradedModel)
    }

    // Builds a new instance with the upgraded carets in the same order and leaves this one
    // unchanged.
    return TimestampUpgradeResult.Success(EditorTimestamp(model.editorId, project, carets))
  }
}
