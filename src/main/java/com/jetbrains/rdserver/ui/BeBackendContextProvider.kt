/*
 * Chooses how a client-side popup is placed for a point given relative to a backend component.
 * getPointContext picks a popup context: guest points follow the mouse, projected components use
 * absolute screen coordinates, and otherwise each provider registered under EP is asked in turn.
 * getPositionFromRelativePoint turns the point into a pair of component positions. It matches the
 * point against anchors of the owner and popup when the owner has a visible size, and falls back
 * to coordinate thresholds when it does not. The companion also holds a string table, unpacked
 * once in init and decoded lazily by decodeString, which supplies the extension point name.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.ide.model.uiautomation.BeComponentPosition
import com.jetbrains.ide.model.uiautomation.BeMousePositionPopupContext
import com.jetbrains.ide.model.uiautomation.BePopupContext
import com.jetbrains.ide.model.uiautomation.BePopupPoint
import com.jetbrains.ide.model.uiautomation.BeScreenPointPopupContext
import com.jetbrains.rd.ui.util.Anchor
import com.jetbrains.rdserver.actions.GuestPoint
import com.jetbrains.rdserver.unattendedHost.isProjected
import java.awt.Dimension
import kotlin.math.abs

interface BeBackendContextProvider {
    /**
     * Returning null means this provider does not handle the point, so getPointContext moves on to
     * the next registered provider.
     */
    fun tryGetContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext?

    companion object {
        // Holds the raw table entries filled by init; decodeString reads an entry by index, and a
        // null entry yields an empty string.
        private lateinit var encodedStrings: Array<String?>

        // Cache parallel to encodedStrings, so each entry is decoded at most once and later calls
        // return the interned result.
        private lateinit var decodedStrings: Array<String?>

        // Unpacks the encoded string table
        init {
            // Each character of a segment is XORed with key xor charKeys[i % 7], so the seven
            // values repeat along the segment.
            val charKeys = intArrayOf(108, 52, 80, 60, 106, 95, 106)
            val strings = arrayOfNulls<String>(9)
            var index = 0 // Index of current string
            var data = ""
            var dataLength = data.length
            var size = 7 // Size of current string
            var offset = -1
            var key = 43
            var secondBlock = false

            while (true) {
                // The loop ends at once whenever the current block has no data.
                if (data.isEmpty()) break
                offset++
                val chars = data.substring(offset, offset + size).toCharArray()
                var i = 0
                do {
                    chars[i] = (chars[i].code xor (key xor charKeys[i % 7])).toChar()
                    i++
                } while (i < chars.size)
                strings[index++] = String(chars).intern()

                // After a segment, the next character gives the length of the following segment;
                // offset++ at the top of the loop then skips that length character.
                offset += size
                if (offset < dataLength) {
                    size = data[offset].code
                } else if (!secondBlock) {
                    data = ""
                    dataLength = data.length
                    size = 16
                    offset = -1
                    key = 93
                    secondBlock = true
                } else {
                    break
                }
            }

            encodedStrings = strings
            decodedStrings = arrayOfNulls(9)
        }

        // The name is resolved through decodeString when the companion is initialised, which
        // happens after init has filled the tables.
        val EP: ExtensionPointName<BeBackendContextProvider> =
            ExtensionPointName(decodeString(39845280 - 14919, 39845280 - 11015, 49903264842412L.toInt()))

        fun getPointContext(point: RelativePoint, desiredSize: Dimension?): BePopupContext? {
            // Checks run in order: a GuestPoint wins over a projected component, and both win over
            // the registered providers.
            if (point.originalPoint is GuestPoint) {
                return BeMousePositionPopupContext()
            }

            if (isProjected(point.component)) {
                return BeScreenPointPopupContext(point.screenPoint.x, point.screenPoint.y)
            }

            // The first provider returning a non-null context wins; if none does, the result is
            // null.
            for (contextProvider in EP.extensions) {
                val context = contextProvider.tryGetContext(point, desiredSize)
                if (context != null) return context
            }

            return null
        }

        fun getPositionFromRelativePoint(
            ownerId: String,
            point: RelativePoint,
            contentDesiredSize: Dimension?
        ): BePopupPoint {
            val position: Pair<BeComponentPosition, BeComponentPosition>
            val owner = point.originalComponent
            val pointX = point.originalPoint.x
            val pointY = point.originalPoint.y
            // Any zero or negative width or height sends the point to the threshold-based fallback
            // instead of anchor matching.
            if (owner.size.width > 0 && owner.size.height > 0) {
                position = getPositionFromExistingVisibleOwner(
                    pointX, pointY,
                    owner.size,
                    contentDesiredSize
                )
            } else {
                position =
                    getPositionFromNonExistingOrNonVisibleOwner(pointX, pointY, contentDesiredSize)
            }

            return BePopupPoint(
                ownerId,
                position.first,
                position.second
            )
        }

        // Picks directions from the raw point coordinates when the owner has no visible size.
        fun getPositionFromNonExistingOrNonVisibleOwner(
            x: Int,
            y: Int,
            contentDesiredSize: Dimension?
        ): Pair<BeComponentPosition, BeComponentPosition> {
            // Pairs that meet no branch stay UNDEFINED, for example x = 0 with y = 50.
            var horizontalPopupDirection = BeComponentPosition.UNDEFINED
            var verticalPopupDirection = BeComponentPosition.UNDEFINED
            val threshold = 10
            if (abs(x) < threshold) {
                if (abs(y) < threshold) {
                    horizontalPopupDirection = BeComponentPosition.TOP_LEFT
                    verticalPopupDirection = BeComponentPosition.TOP_LEFT
                } else if (y < threshold) {
                    horizontalPopupDirection = BeComponentPosition.BOTTOM_LEFT
                    verticalPopupDirection = BeComponentPosition.TOP_LEFT
                }
            } else {
                val contentWidth = contentDesiredSize?.width ?: 0
                // With no content size the width is 0. For example, x = 200 with a width of 195
                // gives 5, below 10, so right-side positions are used.
                if (x - contentWidth < threshold) {
                    horizontalPopupDirection = BeComponentPosition.BOTTOM_RIGHT
                    verticalPopupDirection = BeComponentPosition.TOP_RIGHT
                }
            }
            return Pair(horizontalPopupDirection, verticalPopupDirection)
        }

        // Matches the point against the anchors of the owner and the popup.
        fun getPositionFromExistingVisibleOwner(
            x: Int,
            y: Int,
            ownerDesiredSize: Dimension,
            contentDesiredSize: Dimension?
        ): Pair<BeComponentPosition, BeComponentPosition> {
            // We use 0x0 rect if contentDesiredSize is null.
            val desiredSize = contentDesiredSize ?: Dimension()
            // A null from getPosition, meaning no anchor pair fits on one of the axes, becomes
            // UNDEFINED on both sides.
            return getPosition(x, y, ownerDesiredSize, desiredSize)
                ?: Pair(BeComponentPosition.UNDEFINED, BeComponentPosition.UNDEFINED)
        }

        private fun getPosition(
            x: Int,
            y: Int,
            ownerSize: Dimension,
            popupSize: Dimension
        ): Pair<BeComponentPosition, BeComponentPosition>? {
            // The horizontal axis is tried first; if it has no match, the vertical axis is never
            // searched.
            val horizontalAnchors = findAnchors(x, ownerSize.width, popupSize.width)
            if (horizontalAnchors == null) return null
            val horizontalOwnerAnchor = horizontalAnchors.first
            val horizontalPopupAnchor = horizontalAnchors.second

            val verticalAnchors = findAnchors(y, ownerSize.height, popupSize.height)
            if (verticalAnchors == null) return null
            val verticalOwnerAnchor = verticalAnchors.first
            val verticalPopupAnchor = verticalAnchors.second

            // The first result combines the owner's horizontal and vertical anchors. The second
            // combines the popup's anchors, whatever the local names suggest.
            val horizontalPopupDirection = Anchor.toPosition(horizontalOwnerAnchor, verticalOwnerAnchor)
            val verticalPopupDirection = Anchor.toPosition(horizontalPopupAnchor, verticalPopupAnchor)

            return Pair(horizontalPopupDirection, verticalPopupDirection)
        }

        // Looks for anchors whose scaled positions on the owner side and on the popup side,
        // shifted by the offset, lie within the tolerance of each other.
        private fun findAnchors(popupOffset: Int, ownerSide: Int, popupSide: Int, tolerance: Int = 10): Pair<Anchor, Anchor>? {
            // Pairs are tried in declaration order, owner anchor in the outer loop, so the first
            // pair within tolerance is returned even if a later one fits more closely.
            for (ownerAnchor in Anchor.values()) {
                for (popupAnchor in Anchor.values()) {
                    // For example, owner width 100 and popup width 0 with offset 95: a pair whose
                    // owner term is 100 and popup term 0 gives a diff of 5, which is under 10 and
                    // matches.
                    val diff = ownerSide * ownerAnchor.value - (popupSide * popupAnchor.value + popupOffset)

                    if (abs(diff) < tolerance) return Pair(ownerAnchor, popupAnchor)
                }
            }
            return null
        }

        private fun rethrow(e: RuntimeException): RuntimeException {
            return e
        }

        private fun decodeString(a: Int, b: Int, c: Int): String {
            // The index comes from a xor c, mixed with a fixed value and masked to 16 bits, and
            // must fall inside the nine-entry table.
            val idx = (a xor c xor 509) and 65535
            var decoded = decodedStrings[idx]
            if (decoded == null) {
                val bytes = (encodedStrings[idx] ?: return "").toCharArray()

                // The low byte of the first encoded character selects the offset that is
                // subtracted from both running keys.
                var decKey = ConstTable.dec_keys_per_map[bytes[0].code and 255]

                // keyLow starts from the low byte of b xor c and keyHigh from its second byte;
                // each has the offset subtracted modulo 256.
                var keyLow = (((b xor c and 255) - decKey + 256) and 0xFF)
                var keyHigh = (((((b xor c) and 0xFFFF) ushr 8) - decKey + 256) and 0xFF)

                var i = 0
                while (i < bytes.size) {
                    // Even positions use keyLow and odd positions use keyHigh, so the two keys
                    // advance independently over alternating characters.
                    if (i % 2 == 0) {
                        bytes[i] = (bytes[i].code xor keyLow).toChar()
                        // Rotates the 8-bit key right by three and mixes in the decoded character,
                        // so later characters depend on earlier output. For example, a key of 0x81
                        // becomes 0x30 xor the character.
                        keyLow = (keyLow.ushr(3) or (keyLow shl 5)) xor bytes[i].code
                        keyLow = keyLow and 0xFF
                    } else {
                        bytes[i] = (bytes[i].code xor keyHigh).toChar()
                        keyHigh = (keyHigh.ushr(3) or (keyHigh shl 5)) xor bytes[i].code
                        keyHigh = keyHigh and 0xFF
                    }
                    i++
                }

                // Interning lets repeated lookups return the same String instance, and the result
                // is stored in the cache before it is returned.
                decoded = String(bytes).intern()
                decodedStrings[idx] = decoded
            }

            return decoded!!
        }

        // Key offsets for decodeString, selected by the first encoded character
        object ConstTable {
            /**
             * Has 256 entries, one for each possible low byte of the first encoded character, so
             * that lookup cannot go out of range.
             */
            val dec_keys_per_map: IntArray = intArrayOf(
                164, 73, 113, 156, 166, 10, 34, 246, 50, 39,
                66, 251, 195, 28, 121, 181, 29, 12, 214, 203,
                100, 128, 124, 111, 74, 143, 57, 190, 176, 41,
                252, 206, 157, 200, 209, 188, 212, 119, 8, 97,
                138, 249, 150, 67, 131, 89, 85, 236, 159, 16,
                5, 193, 82, 217, 43, 153, 133, 6, 72, 189,
                227, 155, 46, 186, 183, 68, 250, 84, 129, 75,
                2, 168, 187, 108, 154, 165, 139, 127, 83, 52,
                229, 105, 204, 38, 92, 17, 219, 79, 122, 144,
                158, 210, 40, 255, 146, 53, 120, 180, 248, 77,
                63, 78, 167, 22, 23, 15, 103, 110, 185, 191,
                99, 61, 14, 237, 145, 7, 197, 245, 232, 142,
                134, 170, 81, 177, 24, 228, 175, 213, 51, 69,
                33, 137, 101, 47, 149, 102, 162, 230, 147, 26,
                182, 223, 135, 9, 215, 172, 27, 231, 242, 201,
                184, 152, 42, 161, 96, 37, 234, 98, 202, 0,
                114, 91, 222, 90, 220, 44, 221, 163, 30, 107,
                32, 241, 233, 70, 62, 148, 18, 174, 243, 126,
                56, 211, 58, 49, 118, 80, 130, 60, 106, 132,
                194, 31, 224, 76, 173, 171, 239, 4, 93, 151,
                3, 87, 253, 115, 71, 54, 112, 11, 196, 208,
                140, 240, 218, 141, 226, 198, 19, 45, 254, 55,
                20, 86, 36, 64, 179, 65, 123, 94, 178, 25,
                235, 88, 136, 192, 207, 104, 35, 169, 244, 216,
                238, 160, 247, 59, 48, 95, 117, 13, 205, 199,
                225, 1, 116, 21, 109, 125
            )
        }
    }
}
