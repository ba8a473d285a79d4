/*
 * Acts as a window-less peer for a DialogWrapper: instead of opening a Swing window, it stores the
 * content pane and title, and on show turns that content into a BeDialog model that is published
 * through the UI automation interaction model. show() splits the root component into center and
 * south parts and converts them under a lifetime nested in the wrapper's disposable. It then pumps
 * the IDE event queue until a callback is processed. Modal dialogs outside the unattended
 * controller case go to tryProcessModalOnBackend instead. Most window geometry and focus calls
 * either log an error or throw NotImplementedError, with messages built by the companion's
 * decodeString.
 */
package com.jetbrains.rdserver.ui.dialogs

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.DialogWrapper.IdeModalityType
import com.intellij.openapi.ui.DialogWrapperPeer
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlSizeProportional
import com.jetbrains.ide.model.uiautomation.BeControlSizeType
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeMarginType
import com.jetbrains.ide.model.uiautomation.DialogModality
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.adviseUntil
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

import java.awt.Container
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.KeyListener
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener

import javax.swing.JComponent
import javax.swing.JRootPane

import kotlin.NotImplementedError

/**
 * session is used only on the backend modal path, uiInteractionModel receives the published
 * dialog, and modalityType alone decides isModal.
 */
class RdDialogWrapperPeer(private val session: GuestProjectSession, private val uiInteractionModel: UIAutomationInteractionModel, private val dialogWrapper: DialogWrapper, private val modalityType: DialogWrapper.IdeModalityType) : DialogWrapperPeer() {
    /**
     * getRootPane returns this pane, and it is never placed in a window; at construction one
     * client property, whose key comes from decodeString, is set to true.
     */
    private val pane: JRootPane = JRootPane().apply {
        putClientProperty(decodeString(-768987690 - 62558, 768987690 + 50280, 126481722843653L.toInt()), true)
    }

    /**
     * Set only through setContentPane; show() treats null as nothing to display.
     */
    private var content: JComponent? = null

    /**
     * The listener is not stored, so no mouse events ever reach it; the call only writes an error
     * to the log.
     */
    override fun addMouseListener(listener: MouseListener?) {
        logger.error(decodeString(866765910 + 63312, 866765910 + 63587, 102800909064403L.toInt()))
    }

    /**
     * Overload for motion listeners, with the same outcome: nothing is registered and an error is
     * logged.
     */
    override fun addMouseListener(listener: MouseMotionListener?) {
        logger.error(decodeString(-1791726900 - 6912, -1791726900 - 8697, 76547410384057L.toInt()))
    }

    /**
     * Throws instead of returning a size; the message is a decoded prefix followed by a decoded
     * reason, both using the same salt.
     */
    override fun getPreferredSize(): Dimension {
        val reason = decodeString(-647879010 - 50017, -647879010 - 49788, 121607056095304L.toInt())
        throw NotImplementedError(decodeString(-647879010 - 50028, -647879010 - 62931, 121607056095304L.toInt()) + reason)
    }

    /**
     * No layout happens; only an error is logged.
     */
    override fun validate() {
        logger.error(decodeString(-749720400 + 18977, -749720400 + 17694, 66133156720036L.toInt()))
    }

    /**
     * No window exists to reorder, so only an error is logged.
     */
    override fun toBack() {
        logger.error(decodeString(1248048540 + 39186, 1248048540 + 37909, 98476258252251L.toInt()))
    }

    /**
     * Throws NotImplementedError, so callers that check visibility fail here rather than getting
     * false.
     */
    override fun isVisible(): Boolean {
        val reason = decodeString(632281680 + 25382, 632281680 + 24601, 13130347324931L.toInt())
        throw NotImplementedError(decodeString(632281680 + 25385, 632281680 + 37936, 13130347324931L.toInt()) + reason)
    }

    /**
     * Nothing is held that needs release; the lifetimes built in show() are nested in
     * dialogWrapper.disposable instead.
     */
    override fun dispose() {}

    /**
     * Returns null until setContentPane has been called.
     */
    override fun getContentPane(): Container? {
        return content
    }

    override fun setContentPane(content: JComponent?) {
        this.content = content
    }

    override fun show(): ActionCallback {

        // Without content there is nothing to map, so show() completes at once with the shared
        // DONE callback and publishes no dialog.
        val root = content ?: return ActionCallback.DONE

        // Every model built below, and both subscriptions, use this lifetime, which is nested in
        // the wrapper's disposable.
        val backLifetimeDef = dialogWrapper.disposable.defineNestedLifetime()
        val manager = UnattendedHostManager.getInstance()
        // Both must hold: the host is in unattended mode and the current client is the controller.
        val isInUnattendedMode = manager.isUnattendedMode && manager.isUnderControllerClientId()

        // Example: IdeModalityType.IDE with isInUnattendedMode false takes the backend path, while
        // the same dialog under an unattended controller falls through and is shown as a MODAL
        // BeDialog; a null backend result is reported as DONE.
        if (isModal() && !isInUnattendedMode) {
            return tryProcessModalOnBackend(
                dialogWrapper,
                backLifetimeDef,
                session
            ) ?: ActionCallback.DONE
        }

        // The root's center part holds the dialog body, which becomes the main control.
        val centerControl = root.extractCenterPane().toBeModel(lifetime = backLifetimeDef.lifetime)

        val modality = if (isModal()) DialogModality.MODAL else DialogModality.MODELESS

        // Null when the root has no south part; then no extra content and no buttons are added.
        val buttons = root.extractSouthPane()

        val mappedButtons = mutableListOf<BeControl>()

        // The south part is split again: its center becomes content below the body, and its south
        // holds the button row.
        val buttonsPanel = buttons?.extractCenterPane()
        val south = buttonsPanel?.toBeModel(lifetime = backLifetimeDef.lifetime)

        // With a south panel, both controls are stacked in a vertical grid, body first; otherwise
        // the body alone is the content.
        val dialogContent = if (south != null) verticalGrid { centerControl + south } else centerControl

        val buttonsRow = buttons?.extractSouthPane()
        // Fills mappedButtons, which is then set as the dialog's buttons.
        buttonsRow?.convertButtons(mappedButtons, backLifetimeDef.lifetime)

        // Ends the wait loop below; the activeDialogs handler passes it to close, and disposing
        // the wrapper sets it done.
        val bgCallback = ActionCallback()

        // Sized to fit its content with proportion 1.0 and given the default dialog margin; the
        // title is read here, so setTitle after this point does not reach the model.
        val beDialog = BeDialog(
            modality,
            title,
            BeControlSizeProportional(BeControlSizeType.FIT_TO_CONTENT, 1.0f),
            BeMarginsBuilder().margin(BeMarginType.DefaultDialogMargin)
        ).apply {
            // Inside apply, this is the BeDialog, so these set the model's content and buttons,
            // not the peer's content field.
            this.content.set(dialogContent)
            this.buttons.set(mappedButtons)
        }

        // The dialog is added to the active list before either subscription is made.
        uiInteractionModel.activeDialogs.add(beDialog)

        // Runs for each non-null result while the lifetime lasts; onDialogResult has an empty
        // body.
        beDialog.result.adviseNotNull(backLifetimeDef.lifetime) {
            onDialogResult(beDialog)
        }

        // While backLifetimeDef is alive, changes to activeDialogs call close with that lifetime
        // and the wait callback; adviseUntil stops listening once the handler returns true.
        uiInteractionModel.activeDialogs.adviseUntil(backLifetimeDef) {
            beDialog.close(backLifetimeDef, bgCallback)
        }

        // Disposing the wrapper marks the callback done, so the loop below ends even if the dialog
        // is never closed through the model.
        Disposer.register(dialogWrapper.disposable, Disposable {
            bgCallback.setDone()
        })

        // Pump events until the dialog is processed: yield for the first 100 spins, then sleep increasingly.
        var dt = 0L

        // Blocks the calling thread, and each pass flushes pending IDE events so the handlers
        // above can run. Passes with dt 0 to 99 only yield. From then on, the sleep is dt/100 ms:
        // 1 ms while dt is 101 to 199, 2 ms from 200, and it grows by one millisecond every 100
        // passes.
        while (true) {
            IdeEventQueue.getInstance().flushQueue()
            // isProcessed is true for both done and rejected, so either outcome returns the same
            // callback to the caller.
            if (bgCallback.isProcessed) {
                return bgCallback
            }

            if (dt++ < 100) {
                Thread.yield()
            } else {
                Thread.sleep(dt / 100)
            }
        }
    }

    /**
     * Called for each non-null value of beDialog.result; it has no body, so results cause no
     * action here.
     */
    private fun onDialogResult(beDialog: BeDialog) {
    }

    /**
     * The same pane instance is returned on every call.
     */
    override fun getRootPane(): JRootPane {
        return pane
    }

    /**
     * Icons are not applied; only an error is logged.
     */
    override fun setAppIcons() {
        logger.error(decodeString(1277277150 - 47959, 1277277150 - 46150, 49543724983282L.toInt()))
    }

    /**
     * Any modality other than MODELESS counts as modal, and it decides both the backend branch and
     * the DialogModality in show().
     */
    override fun isModal(): Boolean {
        return modalityType != IdeModalityType.MODELESS
    }

    /**
     * No AWT window backs this peer.
     */
    override fun getWindow(): Window? {
        return null
    }

    /**
     * A fixed 100 by 100, whatever the content; setSize does not change it.
     */
    override fun getSize(): Dimension {
        return Dimension(100, 100)
    }

    /**
     * The position is ignored and an error is logged.
     */
    override fun setLocation(location: Point) {
        logger.error(decodeString(-204862410 + 10647, -204862410 + 9884, 71751518793400L.toInt()))
    }

    /**
     * The coordinate overload also ignores the position and logs an error.
     */
    override fun setLocation(x: Int, y: Int) {
        logger.error(decodeString(1524606240 + 20160, 1524606240 + 20447, 52924111644821L.toInt()))
    }

    /**
     * The action is neither stored nor tied to the disposable, so it never runs; only an error is
     * logged.
     */
    override fun setOnDeactivationAction(disposable: Disposable, onDialogDeactivated: Runnable) {
        logger.error(decodeString(-2028963600 - 9059, -2028963600 - 26156, 62614299234044L.toInt()))
    }

    /**
     * Key listeners are not registered and receive nothing.
     */
    override fun addKeyListener(listener: KeyListener?) {
        logger.error(decodeString(-794153130 + 6443, -794153130 + 8264, 48167264080884L.toInt()))
    }

    /**
     * No packing happens; getSize keeps returning its fixed value.
     */
    override fun pack() {
        logger.error(decodeString(-1157610240 - 4113, -1157610240 - 4368, 5921602285466L.toInt()))
    }

    /**
     * There is no window to center; only an error is logged.
     */
    override fun centerInParent() {
        logger.error(decodeString(117176580 - 6900, 117176580 - 8181, 21281680115045L.toInt()))
    }

    /**
     * Throws NotImplementedError, with a message built from two decodeString results.
     */
    override fun setResizable(resizable: Boolean) {
        val reason = decodeString(-821546760 - 49563, -821546760 - 51382, 112003335549992L.toInt())
        throw NotImplementedError(decodeString(-821546760 - 49573, -821677830 + 60157, 112003335549992L.toInt()) + reason)
    }

    /**
     * Throws as well, so resizability cannot be queried through this peer.
     */
    override fun isResizable(): Boolean {
        val reason = decodeString(-990102780 - 63348, -990102780 - 63093, 18381469866213L.toInt())
        throw NotImplementedError(decodeString(-990102780 - 63333, -990233850 + 54624, 18381469866213L.toInt()) + reason)
    }

    /**
     * Only logs an error; focus is not changed.
     */
    override fun toFront() {
        logger.error(decodeString(-1039254030 + 62704, -1039254030 + 63499, 32468913564055L.toInt()))
    }

    /**
     * Does nothing, and unlike most other unsupported calls here, it neither logs nor throws.
     */
    override fun repaint() {
    }

    override fun setUndecorated(undecorated: Boolean) {
        // Decoration is not applied; only an error is logged.
        logger.error(decodeString(-390457530 - 42143, -390457530 - 41358, 54442614942162L.toInt()))
    }

    /**
     * Throws even though getWindow returns null; callers get an error, not a missing owner.
     */
    override fun getOwner(): Window {
        val reason = decodeString(1723177290 + 41734, 1723177290 + 41477, 73595987830565L.toInt())
        throw NotImplementedError(decodeString(1723177290 + 41749, 1723177290 + 54876, 73595987830565L.toInt()) + reason)
    }

    /**
     * Modality stays as given by modalityType at construction; this only logs.
     */
    override fun setModal(modal: Boolean) {
        logger.error(decodeString(1575985680 - 59523, 1575985680 - 58238, 73965207724792L.toInt()))
    }

    /**
     * Throws, so location cannot be read back after setLocation.
     */
    override fun getLocation(): Point {
        val reason = decodeString(-608033730 - 46259, -608033730 - 48042, 77630925796606L.toInt())
        throw NotImplementedError(decodeString(-608033730 - 46266, -608033730 - 59329, 77630925796606L.toInt()) + reason)
    }

    /**
     * Throws NotImplementedError rather than reporting whether the dialog is shown.
     */
    override fun isShowing(): Boolean {
        val reason = decodeString(-1356181290 + 54463, -1356181290 + 53684, 21580854542048L.toInt())
        throw NotImplementedError(decodeString(-1356181290 + 54468, -1356050220 - 55921, 21580854542048L.toInt()) + reason)
    }

    /**
     * The size is ignored and getSize stays at 100 by 100.
     */
    override fun setSize(width: Int, height: Int) {
        logger.error(decodeString(-58981500 + 16840, -58981500 + 16079, 21560676867641L.toInt()))
    }

    /**
     * Reported as headless, which matches getWindow returning null.
     */
    override fun isHeadless(): Boolean {
        return true
    }

    /**
     * Read only when show() builds the BeDialog.
     */
    private var title: String? = null
    override fun getTitle(): String? {
        return title
    }

    override fun setTitle(title: String?) {
        this.title = title
    }

    companion object {
        /**
         * Reachable only through getStrings and setStrings; decodeString reads stringTable, not
         * this array.
         */
        private var pool: Array<String>? = null

        /**
         * Returns whatever setStrings last stored, or null before any call.
         */
        @JvmStatic
        fun getStrings(): Array<String>? = pool

        @JvmStatic
        fun setStrings(pool: Array<String>?) {
            this.pool = pool
        }

        /**
         * Seven values cycled by character index within each unpacked string and combined with the
         * salt.
         */
        private val segmentMask = intArrayOf(125, 49, 71, 50, 67, 19, 103)

        // Encrypted string table, unpacked from length-prefixed, XOR-masked segments.
        private val stringTable: Array<String> = ArrayList<String>(16).also {
            // Segments are unpacked in call order, so strings from the first call take the lowest
            // slots.
            unpackSegment("", 10, 120, it)
            unpackSegment("", 16, 62, it)
        }.toTypedArray()

        /**
         * One entry per possible slot; each slot is decoded at most once, and later calls return
         * the cached string.
         */
        private val stringCache = arrayOfNulls<String>(16)

        /**
         * Shared by all instances; every unsupported setter and listener method writes to it.
         */
        private val logger = Logger.getInstance(RdDialogWrapperPeer::class.java)

        /**
         * A segment holds a run of strings. The first string has length firstLength, and each
         * later one is preceded by one char whose code is its length. Example: with firstLength 2
         * over a 5-char segment, chars 0 and 1 form the first string and char 2 gives the next
         * length. If that length is 2, chars 3 and 4 form the second string, start reaches 5, and
         * the loop returns. A length that runs past the end makes substring throw.
         */
        private fun unpackSegment(segment: String, firstLength: Int, salt: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            if (segment.isEmpty()) return
            while (true) {
                val chars = segment.substring(start, start + length).toCharArray()
                for (i in chars.indices) {
                    // The index i restarts at 0 for each string, so the mask pattern begins again
                    // at every string.
                    chars[i] = (chars[i].code xor (salt xor segmentMask[i % 7])).toChar()
                }
                into.add(String(chars).intern())
                start += length
                if (start >= segment.length) {
                    return
                }
                length = segment[start].code
                start++
            }
        }

        /**
         * Turns three integer keys into a slot index and a two-byte key, then decrypts that slot
         * on first use.
         */
        private fun decodeString(slotKey: Int, maskKey: Int, salt: Int): String {
            // The slot is slotKey xor salt xor 0x1b73, cut to 16 bits; any slot outside the
            // table's indexes yields an empty string instead of throwing.
            val slot = ((slotKey xor salt) xor 0x1b73) and 0xffff
            if (slot !in stringTable.indices) return ""
            if (stringCache[slot] == null) {
                val chars = stringTable[slot].toCharArray()
                // The low byte of the slot's first char, passed through decodeKey, gives a shift
                // subtracted from both key bytes.
                val shift = decodeKey(chars[0].code and 0xff)
                val mask = maskKey xor salt
                // keyLo is the low byte of maskKey xor salt minus the shift, wrapped into 0..255;
                // for example, a low byte of 10 with shift 20 gives -10, which becomes 246.
                var keyLo = (mask and 0xff) - shift
                if (keyLo < 0) {
                    keyLo += 256
                }
                // keyHi takes bits 8 to 15 of the same mask and is wrapped the same way.
                var keyHi = ((mask and 0xffff) ushr 8) - shift
                if (keyHi < 0) {
                    keyHi += 256
                }
                // Even indexes use keyLo and odd ones use keyHi. After each char, its key is
                // rotated right by 3 within a byte and XORed with the decoded char, so each output
                // depends on all earlier chars of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor keyLo).toChar()
                        keyLo = (((keyLo ushr 3) or (keyLo shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor keyHi).toChar()
                        keyHi = (((keyHi ushr 3) or (keyHi shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The cache is keyed by slot only, so a later call that maps to a cached slot gets
                // the first decoded string, whatever its maskKey.
                stringCache[slot] = String(chars).intern()
            }
            return stringCache[slot]!!
        }
        /**
         * A fixed lookup for byte values 0 to 254; since callers mask the input to 0..255, only
         * 255 reaches the fallback.
         */
        private fun decodeKey(value: Int): Int {
            when (value) {
                0 -> return 129
                1 -> return 112
                2 -> return 179
                3 -> return 78
                4 -> return 63
                5 -> return 239
                6 -> return 61
                7 -> return 98
                8 -> return 236
                9 -> return 226
                10 -> return 136
                11 -> return 192
                12 -> return 60
                13 -> return 247
                14 -> return 177
                15 -> return 214
                16 -> return 233
                17 -> return 89
                18 -> return 28
                19 -> return 48
                20 -> return 115
                21 -> return 130
                22 -> return 169
                23 -> return 86
                24 -> return 97
                25 -> return 4
                26 -> return 67
                27 -> return 133
                28 -> return 121
                29 -> return 157
                30 -> return 71
                31 -> return 213
                32 -> return 128
                33 -> return 81
                34 -> return 210
                35 -> return 35
                36 -> return 13
                37 -> return 220
                38 -> return 252
                39 -> return 56
                40 -> return 242
                41 -> return 12
                42 -> return 178
                43 -> return 153
                44 -> return 52
                45 -> return 19
                46 -> return 40
                47 -> return 109
                48 -> return 171
                49 -> return 24
                50 -> return 90
                51 -> return 249
                52 -> return 125
                53 -> return 216
                54 -> return 243
                55 -> return 204
                56 -> return 50
                57 -> return 64
                58 -> return 120
                59 -> return 6
                60 -> return 152
                61 -> return 44
                62 -> return 127
                63 -> return 105
                64 -> return 102
                65 -> return 57
                66 -> return 237
                67 -> return 170
                68 -> return 34
                69 -> return 161
                70 -> return 208
                71 -> return 69
                72 -> return 248
                73 -> return 59
                74 -> return 235
                75 -> return 173
                76 -> return 165
                77 -> return 241
                78 -> return 103
                79 -> return 140
                80 -> return 183
                81 -> return 51
                82 -> return 74
                83 -> return 77
                84 -> return 7
                85 -> return 193
                86 -> return 83
                87 -> return 96
                88 -> return 95
                89 -> return 187
                90 -> return 167
                91 -> return 132
                92 -> return 27
                93 -> return 209
                94 -> return 94
                95 -> return 16
                96 -> return 135
                97 -> return 163
                98 -> return 17
                99 -> return 107
                100 -> return 80
                101 -> return 46
                102 -> return 221
                103 -> return 124
                104 -> return 104
                105 -> return 122
                106 -> return 32
                107 -> return 39
                108 -> return 43
                109 -> return 73
                110 -> return 194
                111 -> return 253
                112 -> return 255
                113 -> return 185
                114 -> return 245
                115 -> return 62
                116 -> return 2
                117 -> return 68
                118 -> return 230
                119 -> return 186
                120 -> return 87
                121 -> return 218
                122 -> return 106
                123 -> return 195
                124 -> return 180
                125 -> return 5
                126 -> return 55
                127 -> return 22
                128 -> return 217
                129 -> return 200
                130 -> return 212
                131 -> return 227
                132 -> return 203
                133 -> return 26
                134 -> return 205
                135 -> return 99
                136 -> return 223
                137 -> return 145
                138 -> return 20
                139 -> return 160
                140 -> return 100
                141 -> return 15
                142 -> return 8
                143 -> return 42
                144 -> return 1
                145 -> return 36
                146 -> return 174
                147 -> return 58
                148 -> return 84
                149 -> return 182
                150 -> return 126
                151 -> return 116
                152 -> return 254
                153 -> return 70
                154 -> return 138
                155 -> return 25
                156 -> return 190
                157 -> return 148
                158 -> return 238
                159 -> return 150
                160 -> return 240
                161 -> return 31
                162 -> return 246
                163 -> return 142
                164 -> return 88
                165 -> return 37
                166 -> return 156
                167 -> return 45
                168 -> return 92
                169 -> return 23
                170 -> return 119
                171 -> return 18
                172 -> return 85
                173 -> return 65
                174 -> return 155
                175 -> return 172
                176 -> return 76
                177 -> return 114
                178 -> return 215
                179 -> return 113
                180 -> return 154
                181 -> return 250
                182 -> return 146
                183 -> return 251
                184 -> return 66
                185 -> return 164
                186 -> return 79
                187 -> return 10
                188 -> return 197
                189 -> return 188
                190 -> return 117
                191 -> return 72
                192 -> return 232
                193 -> return 175
                194 -> return 207
                195 -> return 29
                196 -> return 143
                197 -> return 225
                198 -> return 82
                199 -> return 176
                200 -> return 149
                201 -> return 199
                202 -> return 110
                203 -> return 202
                204 -> return 206
                205 -> return 198
                206 -> return 166
                207 -> return 181
                208 -> return 196
                209 -> return 75
                210 -> return 151
                211 -> return 38
                212 -> return 162
                213 -> return 54
                214 -> return 93
                215 -> return 168
                216 -> return 147
                217 -> return 158
                218 -> return 118
                219 -> return 41
                220 -> return 47
                221 -> return 137
                222 -> return 144
                223 -> return 191
                224 -> return 184
                225 -> return 53
                226 -> return 111
                227 -> return 139
                228 -> return 189
                229 -> return 201
                230 -> return 222
                231 -> return 159
                232 -> return 108
                233 -> return 21
                234 -> return 11
                235 -> return 231
                236 -> return 30
                237 -> return 131
                238 -> return 224
                239 -> return 49
                240 -> return 9
                241 -> return 228
                242 -> return 219
                243 -> return 101
                244 -> return 123
                245 -> return 14
                246 -> return 211
                247 -> return 0
                248 -> return 229
                249 -> return 134
                250 -> return 91
                251 -> return 234
                252 -> return 244
                253 -> return 3
                254 -> return 141
            }
            // The value used for inputs that no branch above matches.
            return 33
        }
    }
}
