/*
 * Listens for navigation requests on editor markup and opens the hyperlink behind the requested
 * highlighter in the project. The handler finds the HyperlinkNavigateModel extension through KEY,
 * and each range-marker id it receives goes through the editor's markup contributor to a
 * RangeHighlighter, then to its hyperlink info, which navigates. KEY's name comes from the
 * companion, which fills a table of masked entries when the class initializes and unmasks one
 * entry on demand, caching the result. encodedStrings and decodedStrings are declared before KEY,
 * so both exist by the time KEY is built.
 */
package com.jetbrains.rdserver.daemon.highlighters.hyperlink

import com.intellij.execution.impl.EditorHyperlinkSupport
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HyperlinkNavigateModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendEditorMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler
import com.jetbrains.rdserver.daemon.markupModelContributor

class BackendHyperlinkNavigateModelExtensionHandler(val project: Project) : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Only editor-backed contributors carry an editor to resolve markers against, so any other
    // kind is ignored.
    if (contributor !is BackendEditorMarkupModelContributor) return
    contributor.getExtension(KEY)?.run {
      // The subscription lasts only as long as the given lifetime.
      navigate.advise(lifetime) { rangeMarkerId ->
        val editor = contributor.editor
        // Each step below drops the request silently when the editor has no contributor, the id is
        // not a RangeHighlighter, or the highlighter carries no hyperlink info.
        val markupModel = editor.markupModelContributor ?: return@advise
        val rangeHighlighter = markupModel.getRangeMarker(rangeMarkerId) as? RangeHighlighter ?: return@advise
        val hyperlinkInfo = EditorHyperlinkSupport.getHyperlinkInfo(rangeHighlighter) ?: return@advise
        hyperlinkInfo.navigate(project)
      }
    }
  }

  companion object {
    private val CHUNK_MASKS = intArrayOf(46, 127, 11, 92, 22, 104, 65)

    private val CHAR_SHIFTS = intArrayOf(
      178, 83, 187, 115, 57, 28, 211, 51, 132, 243,
      252, 1, 17, 165, 158, 233, 79, 93, 111, 189,
      120, 42, 213, 167, 32, 170, 188, 175, 199, 220,
      195, 55, 118, 114, 116, 88, 105, 11, 119, 80,
      190, 102, 53, 54, 107, 136, 228, 174, 248, 62,
      85, 41, 180, 59, 74, 242, 146, 254, 37, 29,
      78, 206, 179, 202, 122, 253, 163, 46, 98, 247,
      131, 141, 112, 196, 92, 204, 60, 225, 138, 100,
      50, 207, 30, 34, 9, 101, 183, 90, 128, 130,
      43, 172, 152, 44, 106, 6, 123, 222, 31, 197,
      0, 149, 24, 95, 70, 69, 103, 203, 153, 255,
      161, 87, 81, 13, 61, 125, 99, 245, 224, 176,
      209, 200, 162, 215, 159, 73, 137, 144, 145, 160,
      210, 236, 5, 171, 186, 39, 239, 109, 250, 238,
      185, 129, 38, 133, 4, 151, 48, 182, 140, 36,
      156, 219, 47, 135, 194, 148, 231, 155, 157, 241,
      7, 237, 12, 91, 15, 218, 108, 214, 227, 23,
      16, 68, 66, 121, 139, 234, 169, 25, 96, 164,
      76, 35, 63, 126, 232, 86, 223, 244, 235, 82,
      84, 134, 150, 127, 19, 192, 67, 52, 45, 14,
      2, 77, 142, 97, 181, 193, 26, 166, 251, 212,
      168, 147, 229, 230, 27, 72, 89, 208, 221, 49,
      117, 64, 71, 113, 104, 173, 65, 124, 10, 58,
      226, 94, 143, 198, 191, 21, 184, 18, 246, 33,
      201, 217, 216, 8, 154, 3, 205, 20, 75, 177,
      40, 249, 240, 22, 110, 56
    )

    private val encodedStrings: Array<String?> = decodeStringTable()
    /**
     * Holds unmasked results by table index, so each entry is unmasked at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(5)

    /**
     * Built during class initialization, so decoding happens the first time the companion loads.
     */
    val KEY: Key<HyperlinkNavigateModel> =
      Key.create(decodeString(-1235596890 - 46320, 1235596890 + 31356, 77183621654280L.toInt()))

    // Splits the two length-prefixed data segments into entries, each unmasked with its segment's key.
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(5)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var position = -1
      var key = 98
      var firstSegment = true
      while (true) {
        if (data.isEmpty()) return table
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (key xor CHUNK_MASKS[index % 7])).toChar()
          index++
        } while (chars.size > index)
        table[count++] = String(chars).intern()
        // The character after a chunk holds the next chunk's length, and the position++ at the top
        // of the loop steps past it.
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // The second segment runs with its own starting chunk length and key and ends the table.
        if (!firstSegment) return table
        firstSegment = false
        data = ""
        length = data.length
        chunkLength = 7
        position = -1
        key = 39
      }
    }

    // Lazily unmasks a table entry, alternating two rolling keys for even and odd characters.
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of the result are kept, and it must land in 0..4, or the array access
      // throws.
      val index = (selector xor salt xor 0x73ba) and 0xffff
      if (decodedStrings[index] == null) {
        // A missing entry returns an empty string without caching anything.
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        // Masking the first character with 0xff keeps the lookup within the 256-entry table.
        val shift = CHAR_SHIFTS[chars[0].code and 0xff]
        val mixed = seed xor salt
        // A negative result is wrapped into 0..255, so a low byte of 10 with a shift of 30 gives
        // -20 + 256 = 236.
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
            // Rotates the 8-bit key right by 3 and then mixes in the decoded character, so each
            // key depends on the text before it, for example key 1 becomes 32 before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // Never null here, because the branch above either filled this slot or returned early.
      return decodedStrings[index]!!
    }
  }
}
