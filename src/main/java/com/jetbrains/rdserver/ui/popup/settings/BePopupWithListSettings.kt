/*
 * Configures a list-backed popup for the remote UI model. The Swing component becomes the popup
 * content, and when the model is built, the first tree grid inside it is tuned for list behaviour.
 * getBeModel lets the base class build the popup before adjusting it, so callbacks and flags must
 * be set before that call. Line selection reaches itemSelectedCallback through the Swing list's
 * current selection, and accepting the popup runs itemChosenRunnable.
 */
package com.jetbrains.rdserver.ui.popup.settings

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.Consumer
import com.intellij.util.Function
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeCursor
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeSpeedSearch
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.rd.ui.bedsl.dsl.withCursor
import com.jetbrains.rd.ui.bedsl.extensions.applyToLiveDescendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import javax.swing.JComponent
import javax.swing.JList
import ui.popup.settings.BePopupSettings

/**
 * jComponent is both the popup content and, when it is a JList, the source of selected values; any
 * other component, or null, still yields a popup but without selection callbacks.
 */
open class BePopupWithListSettings<T>(private val jComponent: JComponent?) : BePopupSettings() {
    var namerForFiltering: Function<in T, String>? = null
    var itemSelectedCallback: Consumer<in T>? = null
    var shouldScrollToPreselectedValue = false
    var autoSelectIfEmpty = false
    var itemsChosenCallback: Consumer<in Set<T>>? = null
    var itemChosenCallback: Consumer<in T>? = null
    var itemChosenRunnable: Runnable? = null

    /**
     * Callers who want other behaviour must change these properties after construction but before
     * getBeModel reads them.
     */
    init {
        requestFocus = true
        closeOnEnter = true
        content = jComponent
        // Overrides the field's false default, so scrolling to the selection is on unless a caller
        // turns it off.
        shouldScrollToPreselectedValue = true
    }


    override fun getBeContent(): BeControl {
        return super.getBeContent().withCursor(BeCursor.HAND)
    }

    override fun getBeModel(lifetime: Lifetime): BeAbstractPopup {
        // The base class must build the model first, because fixModel only searches the already
        // built content for a tree grid.
        val popup = super.getBeModel(lifetime)
        fixModel(popup, lifetime)
        return popup
    }

    @Suppress("UNCHECKED_CAST")
    private fun fixModel(
        popup: BeAbstractPopup,
        lifetime: Lifetime
    ) {
        val content = popup.content
        // Only the first tree grid found is configured; with none, the popup is returned as the
        // base class built it.
        val treeGrid = content.descendantsOfType(BeTreeGrid::class.java).firstOrNull() ?: return

        // Yields null for anything that is not a JList; the element type is not checked because T
        // is erased.
        val jList = jComponent as? JList<T>
        // Uses a 200 ms merge window and a disposable nested in the popup lifetime, so the queue
        // is disposed when that lifetime ends.
        val queue = MergingUpdateQueue(
            decodeString(-118427199, -118431419, 117325503185642L.toInt()), 200, true, jComponent,
            lifetime.createNestedDisposable()
        )
        // Applies to every line that exists now or appears later while the lifetime lasts.
        treeGrid
            .applyToLiveDescendantsOfType(BeTreeGridLine::class.java, lifetime) { line ->
                if (jList == null) return@applyToLiveDescendantsOfType
                line.isSelected.advise(lifetime) {
                    // The callback gets the Swing list's current selection, not a value from the
                    // grid line, and is skipped when nothing is selected.
                    val selectedValue = jList.selectedValue as? T ?: return@advise
                    // Only a change to selected fires the callback; deselection is ignored.
                    if (!it) return@advise
                    itemSelectedCallback?.consume(selectedValue)
                }
            }
        // Filtering needs a JList to match items against, so other components only get match
        // highlighting.
        if (jList == null) {
            treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_HIGHLIGHT)
        } else {
            treeGrid.configuration.speedSearch.set(BeSpeedSearch.ENABLED_FILTER_AUTO)
        }
        // Keyboard navigation wraps from the last line to the first and back.
        treeGrid.configuration.infiniteCycleScroll.set(true)
        // A click fires accept, which also runs itemChosenRunnable through the handler below; with
        // closeOnEnter off, nothing further happens.
        treeGrid.mouseClicked.advise(lifetime) {
            popup.accept.fire()
            if (!closeOnEnter) return@advise
            popup.result.set(DialogResult.OK)
            popup.result.set(DialogResult.CANCEL)
        }
        if (shouldScrollToPreselectedValue) {
            treeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
        }
        treeGrid.configuration.selectOnMouseOver.set(true)

        // Runs for every accept signal, whether it comes from a click above or from elsewhere.
        popup.accept.advise(lifetime) {
            itemChosenRunnable?.run()
        }
    }

    // Obfuscated string table; entries are decoded on first use.
    companion object {
        /**
         * XOR keys for the init block, cycled by character position modulo 7 and each combined
         * with 96.
         */
        private val CHUNK_KEYS = intArrayOf(102, 55, 31, 123, 74, 121, 33)

        /**
         * Indexed by the low byte of an entry's first character; the value found is subtracted
         * from both running keys in decodeString.
         */
        private val SUBSTITUTION = intArrayOf(
            178, 215, 162, 100, 202, 66, 114, 174, 86, 186,
            82, 14, 144, 73, 222, 234, 217, 251, 125, 203,
            95, 142, 17, 163, 170, 232, 153, 249, 171, 132,
            213, 173, 93, 94, 252, 207, 235, 102, 122, 118,
            58, 138, 131, 1, 23, 126, 90, 180, 130, 160,
            20, 195, 189, 92, 206, 104, 143, 49, 136, 243,
            97, 191, 221, 246, 158, 117, 15, 69, 78, 42,
            59, 71, 46, 111, 167, 38, 16, 224, 250, 177,
            127, 19, 60, 233, 192, 231, 7, 9, 155, 80,
            24, 29, 165, 210, 36, 87, 135, 89, 194, 218,
            254, 209, 8, 211, 201, 119, 21, 26, 4, 188,
            106, 245, 112, 152, 34, 247, 22, 25, 151, 18,
            54, 57, 137, 145, 166, 13, 220, 40, 115, 99,
            193, 51, 185, 96, 52, 105, 35, 113, 238, 128,
            156, 2, 67, 181, 154, 68, 56, 175, 244, 12,
            47, 179, 62, 237, 70, 164, 98, 208, 227, 79,
            101, 147, 31, 129, 183, 239, 76, 124, 140, 28,
            255, 133, 5, 108, 37, 216, 63, 45, 83, 41,
            53, 157, 169, 236, 150, 228, 3, 81, 204, 50,
            168, 200, 0, 225, 212, 240, 197, 91, 148, 199,
            161, 84, 205, 184, 242, 88, 75, 44, 187, 214,
            10, 72, 65, 116, 196, 61, 230, 103, 219, 110,
            27, 229, 141, 39, 77, 121, 107, 55, 139, 11,
            226, 85, 149, 123, 176, 146, 190, 253, 109, 159,
            30, 6, 33, 241, 248, 48, 64, 74, 182, 223,
            120, 172, 198, 43, 134, 32
        )

        /**
         * Raw entries filled by the init block and a cache of their decoded forms, indexed by the
         * same slot.
         */
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        init {
            val strings = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunkLength = 8
            var index = -1
            // Each chunk's characters are XORed with the cycled keys; the character after a chunk
            // gives the next chunk's length, and the loop stops at the end of the data.
            while (true) {
                if (data.isEmpty()) break
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var position = 0
                do {
                    chars[position] = (chars[position].code xor (96 xor CHUNK_KEYS[position % 7])).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                index += chunkLength
                if (index >= length) break
                chunkLength = data[index].code
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(2)
        }

        /**
         * The slot comes from slotKey, sharedKey and a constant, and results are cached, so each
         * slot is decoded once and later calls return the same interned string.
         */
        private fun decodeString(slotKey: Int, charKey: Int, sharedKey: Int): String {
            val slot = (slotKey xor sharedKey xor 0x332a) and 0xffff
            if (decodedStrings[slot] == null) {
                // An empty slot yields an empty string, and that result is not cached.
                val chars = (encryptedStrings[slot] ?: return "").toCharArray()
                val shift = SUBSTITUTION[chars[0].code and 0xff]
                val mixed = charKey xor sharedKey
                // The two running keys come from the low byte and next byte of charKey xor
                // sharedKey, each lowered by the substitution value and wrapped into 0..255; for
                // example, a byte of 10 with a shift of 30 becomes 236.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys; after each character, its key is
                // rotated right by 3 within 8 bits and XORed with the decoded character, so each
                // output depends on all earlier ones of the same parity.
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
