/*
 * Mirrors row changes of a Swing JTable model into the root children of a BeTreeGrid. Each
 * TableModelEvent that covers all columns becomes a full reload, an in-place replacement, an
 * insertion or a removal of lines, and loadRow builds every new line from its row index. The
 * companion object holds string tables that decryptString decodes lazily and caches per slot, and
 * these build the insertion error message.
 */
package com.jetbrains.rdserver.ui.converters.toTreeGrid

import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.JTable
import javax.swing.event.TableModelEvent
import javax.swing.event.TableModelListener

/**
 * Row indices from events go straight to loadRow and are used as positions in fakeRoot.children,
 * so the grid's root lines stay index-aligned with the table rows.
 */
class RdTableModelListener(
  val table: BeTreeGrid,
  val component: JTable,
  val lifetime: Lifetime,
  val loadRow: (index: Int) -> BeTreeGridLine,
) : TableModelListener {
  override fun tableChanged(e: TableModelEvent) {
    // Events for a single column are ignored, so column-specific changes never reach the grid.
    if (e.column != TableModelEvent.ALL_COLUMNS) return
    val rootLines = table.fakeRoot.children

    when (e.type) {
      TableModelEvent.UPDATE -> {
        // lastRow == Int.MAX_VALUE means the whole table changed, the header row that its structure changed
        if (e.lastRow == Int.MAX_VALUE || e.firstRow == TableModelEvent.HEADER_ROW) {
          rootLines.clear()
          for (i in 0 until component.rowCount)
            rootLines.add(loadRow(i))
        }
        else {
          for (i in e.firstRow..e.lastRow)
            rootLines[i] = loadRow(i)
        }
      }
      TableModelEvent.INSERT -> {
        val oldRootModelSize = rootLines.size
        // Inserting past the current end would leave a gap, so it fails with
        // IllegalArgumentException, while firstRow equal to the size counts as an append.
        require(e.firstRow <= oldRootModelSize) {
          decryptString(452453640 + 19388, 452453640 + (-27118).toChar().code, 3594435133739L.toInt()) + e.firstRow +
          decryptString(452453640 + 19389, 452453640 + 18171, 3594435133739L.toInt()) + oldRootModelSize
        }
        // This is computed once before adding. With 5 lines and firstRow 5, rows 5..7 are
        // appended; with firstRow 2, each line goes to index i and shifts later lines right.
        val appendToEnd = e.firstRow == oldRootModelSize
        for (i in e.firstRow..e.lastRow) {
          val addedLine = loadRow(i)
          if (appendToEnd)
            rootLines.add(addedLine)
          else
            rootLines.add(i, addedLine)
        }
      }
      TableModelEvent.DELETE -> {
        // Removing from the last index down keeps the lower indices valid, whereas ascending
        // removal of 1..3 would shift rows and remove the wrong lines.
        for (i in e.lastRow downTo e.firstRow)
          rootLines.removeAt(i)
      }
    }
  }

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    /**
     * These seven masks are cycled by position (i % 7) in unpackStrings.
     */
    private val STRING_MASKS = intArrayOf(44, 41, 78, 88, 55, 73, 106)

    /**
     * This table is indexed by the low byte of a stored string's first char to give the offset
     * subtracted from both starting keys in decryptString.
     */
    private val STRING_SHIFTS = intArrayOf(
      71, 172, 122, 181, 158, 165, 29, 169, 163, 97,
      118, 3, 221, 77, 162, 45, 182, 216, 192, 65,
      203, 144, 244, 68, 26, 83, 98, 198, 100, 11,
      95, 133, 233, 136, 111, 30, 90, 66, 93, 230,
      153, 180, 137, 134, 239, 210, 37, 251, 185, 127,
      106, 229, 253, 140, 121, 252, 94, 16, 42, 205,
      178, 96, 67, 114, 53, 138, 250, 1, 88, 9,
      51, 80, 215, 209, 226, 6, 87, 48, 0, 69,
      109, 102, 211, 173, 61, 219, 112, 190, 247, 33,
      12, 64, 79, 232, 199, 47, 196, 220, 193, 188,
      115, 38, 4, 5, 255, 228, 142, 19, 125, 104,
      241, 240, 186, 31, 249, 28, 85, 218, 176, 72,
      154, 207, 50, 236, 81, 168, 213, 147, 174, 70,
      129, 89, 132, 117, 217, 17, 246, 54, 25, 92,
      157, 86, 151, 152, 245, 243, 201, 206, 41, 40,
      204, 84, 36, 130, 15, 171, 223, 34, 184, 52,
      222, 159, 227, 200, 82, 164, 56, 254, 44, 155,
      166, 13, 145, 237, 2, 63, 55, 197, 22, 14,
      148, 119, 74, 18, 183, 24, 139, 75, 110, 195,
      35, 7, 242, 170, 10, 177, 103, 146, 225, 108,
      231, 20, 43, 191, 135, 126, 214, 238, 235, 194,
      123, 124, 175, 8, 212, 62, 76, 32, 59, 27,
      23, 187, 49, 160, 99, 73, 105, 189, 224, 248,
      131, 91, 21, 149, 234, 116, 78, 39, 113, 167,
      208, 60, 179, 128, 143, 46, 120, 101, 58, 161,
      202, 141, 150, 57, 107, 156,
    )

    /**
     * Up to six slots are filled from two inputs, and the second call continues at the slot count
     * returned by the first.
     */
    init {
      val strings = arrayOfNulls<String>(6)
      val count = unpackStrings("", 10, 29, strings, 0)
      unpackStrings("", 8, 44, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(6)
    }

    // Splits length-prefixed chunks out of data, unmasks each one and stores it from start on; returns the next free slot.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      // Empty input stores nothing and returns start unchanged.
      if (data.isEmpty()) return count
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices)
          chars[i] = (chars[i].code xor (key xor STRING_MASKS[i % 7])).toChar()
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) return count
        // After each chunk, the next char gives the length of the following chunk.
        length = data[position].code
        position++
      }
    }

    // Decodes the stored string picked by index and seed once and caches it.
    private fun decryptString(index: Int, key: Int, seed: Int): String {
      // The low 16 bits of the mixed value pick the slot in both arrays.
      val slot = (index xor seed xor 0xffffb1ef.toInt()) and 0xffff
      if (decryptedStrings[slot] == null) {
        // Unfilled slots return early and are not cached, so they are recomputed on every call.
        val chars = (encryptedStrings[slot] ?: return "").toCharArray()
        val shift = STRING_SHIFTS[chars[0].code and 0xff]
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        // Adding 256 wraps a negative difference back into 0..255.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Each key rotates right by 3 within a byte and mixes in the just-decoded char, so
            // every char depends on the earlier ones of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
