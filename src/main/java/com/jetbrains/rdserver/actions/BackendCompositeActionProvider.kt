/*
 * Turns one composite backend action id into a single concrete action for an incoming event.
 * getAction reads two per-sub-action flag arrays from the event's data and passes them to resolve.
 * resolve maps each sub-id to an action, orders the indices with the platform promoters, and walks
 * them until one sub-action qualifies. Error and trace messages come from two encoded string
 * tables that are unpacked when the companion loads, decoded on first request and then cached by
 * index.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.Utils
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.util.SlowOperations
import com.jetbrains.rd.actions.ActionProvider
import com.jetbrains.rd.actions.CompositeActionId

class BackendCompositeActionProvider : ActionProvider {
  /**
   * Returns null when there is no event or the id does not parse as a composite id. Past that
   * point, a missing mask throws through error. A null promotion, or one with no chosen action,
   * becomes a NotResolvedAction, so a parsed id with an event never yields null.
   */
  override fun getAction(backendActionId: String, actionEvent: AnActionEvent?): AnAction? {
    val seed = 20074381273466L.toInt()
    if (actionEvent == null) return null
    val id = CompositeActionId.from(backendActionId) ?: return null
    // Both masks are read by the position of each sub-id in id.actionIds, so resolve needs them to
    // be at least that long.
    val areDelegating = actionEvent.getData(BackendDataKeys.DELEGATING_MASK)
                        ?: error(providerString(-295894901, -295886339, seed) + id)
    val areEnabled = actionEvent.getData(BackendDataKeys.ENABLED_MASK)
                     ?: error(providerString(-295894903, 295866592, seed) + id)

    val promotion = resolve(id.actionIds, actionEvent, areDelegating, areEnabled)
    return promotion?.chosenAction ?: NotResolvedAction()
  }

  companion object {
    // Encoded message tables: unpacked when the class loads, each entry decoded on first use
    private val providerTable: Array<String?> =
      unpackStrings(13, intArrayOf(94, 24, 44, 21, 4, 8, 1), "", 15, 117, "", 6, 37)
    /**
     * Holds one slot per table entry; decodeString stores each decoded entry here and returns the
     * stored string on later calls with the same index.
     */
    private val providerCache = arrayOfNulls<String>(13)
    /**
     * A 256-entry table indexed by the low byte of an entry's first encoded char; the value read
     * from it is subtracted from both starting key bytes in decodeString.
     */
    private val providerShifts = intArrayOf(
      144, 223, 60, 29, 135, 30, 224, 147, 200, 24, 108, 33, 47, 86, 150, 76,
      6, 158, 0, 243, 37, 83, 21, 112, 71, 148, 118, 61, 3, 32, 162, 23,
      53, 192, 78, 80, 97, 42, 172, 122, 209, 194, 142, 190, 186, 185, 44, 59,
      89, 115, 96, 171, 13, 196, 250, 174, 242, 10, 166, 119, 95, 134, 132, 98,
      99, 175, 75, 236, 198, 11, 232, 191, 177, 34, 15, 7, 85, 199, 128, 215,
      251, 156, 212, 84, 4, 145, 202, 230, 184, 72, 69, 234, 233, 226, 55, 117,
      139, 173, 43, 25, 5, 214, 124, 94, 130, 19, 66, 48, 77, 252, 152, 12,
      41, 16, 123, 90, 159, 178, 27, 40, 248, 176, 63, 138, 39, 222, 107, 237,
      91, 56, 125, 160, 253, 228, 109, 51, 255, 35, 181, 220, 179, 46, 73, 49,
      213, 62, 146, 79, 203, 164, 155, 153, 235, 82, 240, 254, 149, 17, 2, 227,
      241, 127, 131, 151, 165, 81, 28, 216, 54, 133, 104, 205, 88, 31, 168, 93,
      180, 246, 116, 210, 65, 197, 57, 106, 120, 102, 67, 50, 183, 38, 195, 193,
      111, 68, 14, 140, 187, 238, 249, 221, 218, 229, 207, 170, 121, 167, 219, 204,
      247, 169, 163, 225, 137, 101, 113, 188, 136, 87, 70, 105, 8, 244, 110, 143,
      217, 201, 208, 26, 239, 182, 92, 100, 1, 114, 231, 157, 45, 103, 64, 74,
      141, 22, 211, 126, 58, 245, 154, 52, 20, 129, 9, 18, 189, 161, 36, 206)

    private val resolverTable: Array<String?> =
      unpackStrings(12, intArrayOf(34, 27, 113, 72, 99, 97, 53), "", 9, 76, "", 14, 109)
    private val resolverCache = arrayOfNulls<String>(12)
    private val resolverShifts = intArrayOf(
      92, 104, 161, 246, 45, 17, 170, 162, 199, 133, 130, 74, 209, 123, 139, 109,
      80, 42, 147, 146, 85, 164, 55, 114, 184, 223, 1, 7, 167, 20, 111, 52,
      255, 89, 157, 0, 107, 31, 227, 251, 189, 220, 47, 194, 4, 64, 248, 86,
      166, 142, 3, 84, 34, 181, 201, 125, 221, 12, 75, 218, 66, 200, 141, 150,
      77, 230, 216, 190, 253, 18, 135, 58, 132, 87, 68, 159, 32, 172, 40, 254,
      192, 48, 219, 97, 188, 76, 242, 176, 247, 178, 183, 119, 51, 213, 240, 134,
      153, 252, 99, 136, 88, 208, 182, 113, 72, 14, 96, 50, 239, 169, 158, 67,
      95, 73, 250, 41, 54, 131, 137, 198, 94, 128, 212, 236, 122, 81, 152, 195,
      121, 224, 222, 234, 10, 19, 38, 105, 22, 238, 225, 174, 138, 202, 36, 56,
      193, 37, 232, 79, 102, 149, 108, 24, 228, 204, 39, 237, 16, 245, 145, 21,
      49, 26, 90, 165, 151, 144, 98, 241, 244, 148, 61, 156, 116, 126, 63, 175,
      173, 112, 205, 127, 30, 59, 2, 5, 187, 207, 211, 103, 231, 160, 60, 25,
      171, 9, 15, 120, 163, 185, 117, 154, 217, 115, 140, 249, 206, 100, 118, 6,
      129, 27, 180, 11, 235, 124, 196, 168, 229, 155, 143, 191, 46, 8, 106, 203,
      44, 226, 186, 82, 65, 83, 197, 35, 29, 78, 28, 179, 210, 101, 43, 57,
      71, 93, 177, 69, 243, 33, 214, 62, 110, 13, 91, 53, 233, 215, 23, 70)

    private val logger = Logger.getInstance(BackendCompositeActionProvider::class.java)

    /**
     * Needs a project on the event, and throws without one. Returns null only when isEnabled
     * reports a failed timestamp upgrade. Otherwise it returns the chosen action, which may be
     * null, along with the promoted index order and the delegating ids found disabled.
     */
    fun resolve(actionIds: List<String>, actionEvent: AnActionEvent, areDelegating: BooleanArray, areEnabled: BooleanArray): ActionPromotion? {
      val seed = 69615081260913L.toInt()
      val project = actionEvent.project ?: error(resolverString(2043630809, 2043614270, seed) + actionIds)
      // The .also binds to NotResolvedAction(), so the trace is logged only for ids that fail to
      // resolve. The placeholder keeps actions aligned index for index with actionIds and both
      // masks.
      val actions = actionIds.map { ActionProvider.getAction(it, actionEvent) ?: NotResolvedAction()
                      .also { action -> if (logger.isTraceEnabled) logger.trace(resolverString(2043630811, 2043621339, seed) + it
                                                                                + resolverString(2043630810, -2043634450, seed) + actionIds
                                                                                + resolverString(2043630805, -2043641718, seed)) } }
      val promoted = promote(actions, actionEvent.dataContext)
      val disabledActions = mutableListOf<String>()

      var chosenAction: AnAction? = null
      // Updates in the loop run with slow operations permitted, and use closes that section on
      // break and on the early return as well.
      SlowOperations.allowSlowOperations(resolverString(2043630807, -2043627108, seed)).use {
        for (i in promoted) {
          // A non-delegating entry is never updated. It wins only if its enabled flag is set, and
          // it then runs locally by id. Otherwise it is skipped without being recorded as
          // disabled. Example: delegating=[false,true], enabled=[false,…], order [0,1]: index 0 is
          // skipped and index 1 is updated.
          if (!areDelegating[i]) {
            if (areEnabled[i]) {
              chosenAction = BackendExecuteLocalAction(actionIds[i])
              break
            }
            continue
          }

          when (isEnabled(actions[i], actionEvent, project)) {
            false -> disabledActions.add(actionIds[i])
            true -> {
              chosenAction = actions[i]
              break
            }
            // An unknown result ends the whole resolution, and any disabled ids collected so far
            // are dropped.
            null -> return null
          }
        }
      }
      return ActionPromotion(chosenAction, promoted, disabledActions)
    }

    /**
     * The list is copied because rearrangeByPromoters reorders it in place. Each element is then
     * mapped back to its first index in the original list. If one instance appears twice, as in
     * [a,b,a], the result is [0,1,0], so the third slot is never visited.
     */
    private fun promote(actions: List<AnAction>, context: DataContext): List<Int> {
      val list = actions.toMutableList()
      Utils.rearrangeByPromoters(list, context)
      return list.map { actions.indexOf(it) }.filter { it >= 0 }
    }

    /**
     * A non-DumbAware action counts as disabled while the project is dumb, without being updated.
     * Otherwise the result is the event presentation's enabled state after update. A cancelled
     * update counts as disabled, and a failed timestamp upgrade yields null.
     */
    private fun isEnabled(action: AnAction, e: AnActionEvent, project: Project): Boolean? {
      return try {
        if (action is DumbAware || !DumbService.isDumb(project)) {
          action.update(e)
          e.presentation.isEnabled
        } else {
          false
        }
      } catch (e: TimestampUpgradeFailedException) {
        null
      } catch (e: ProcessCanceledException) {
        false
      }
    }

    private fun providerString(selector: Int, key: Int, seed: Int): String =
      decodeString(providerTable, providerCache, providerShifts, 0x69f0, selector, key, seed)

    private fun resolverString(selector: Int, key: Int, seed: Int): String =
      decodeString(resolverTable, resolverCache, resolverShifts, 0xffffd3ac.toInt(), selector, key, seed)

    // Splits the length-prefixed chunks of each segment and undoes their per-position XOR
    private fun unpackStrings(count: Int, keys: IntArray,
                              first: String, firstLength: Int, firstBase: Int,
                              second: String, secondLength: Int, secondBase: Int): Array<String?> {
      // Chunks fill strings in order across both segments, so count must cover every chunk. The
      // first chunk of each segment takes its length from the parameter, and each later chunk's
      // length is the code of the char just before it.
      val strings = arrayOfNulls<String>(count)
      var next = 0
      for ((data, initialLength, base) in listOf(Triple(first, firstLength, firstBase), Triple(second, secondLength, secondBase))) {
        if (data.isEmpty()) continue
        var length = initialLength
        var offset = 0
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          var position = 0
          do {
            // The position restarts at 0 for each chunk, so a 3-char chunk uses keys[0..2]
            // combined with that segment's base.
            chars[position] = (chars[position].code xor (base xor keys[position % 7])).toChar()
            position++
          } while (position < chars.size)
          strings[next++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          length = data[offset].code
          offset++
        }
      }
      return strings
    }

    // Decodes one table entry with a rolling XOR keyed by the call site, caching the result
    private fun decodeString(table: Array<String?>, cache: Array<String?>, shifts: IntArray, mask: Int,
                             selector: Int, key: Int, seed: Int): String {
      // The index is the low 16 bits of selector^seed^mask, and it must fall inside the table.
      val index = (selector xor seed xor mask) and 0xffff
      cache[index]?.let { return it }
      val chars = (table[index] ?: return "").toCharArray()
      val shift = shifts[chars[0].code and 0xff]
      val mixed = key xor seed
      // The even key starts from the low byte of key^seed and the odd key from the next byte, each
      // minus the shift and wrapped into 0..255. Example: a low byte of 16 with a shift of 32
      // gives -16, then 240.
      var even = (mixed and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor even).toChar()
          // After each char is decoded, the key for its parity is rotated right by 3 within 8 bits
          // and XORed with the decoded char. Each output therefore depends on every earlier char
          // of the same parity.
          even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (chars[position].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      cache[index] = decoded
      return decoded
    }
  }
}
