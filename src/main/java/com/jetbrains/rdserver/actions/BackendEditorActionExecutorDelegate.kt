/*
 * Runs a guest's editor action request on the backend and answers through a callback with either a
 * failure or the resulting patch. execute looks up the action by id, then the session's editor by
 * id, and answers with a failure response if either is missing. Otherwise it builds an action
 * event from the editor's data context and holds the document's markup suppressor under a
 * per-request key. It then runs the action inside the patch engine's bulk update and sends the
 * returned patch. Message texts and the event place come from decodeString, which reads a
 * companion string table and caches each decoded entry by slot.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.jetbrains.rd.ide.model.RdCallEditorActionRequest
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatchResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.daemon.markupModelContributor
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate
import com.jetbrains.rdserver.requests.BackendPatchEngine

class BackendEditorActionExecutorDelegate : BackendAsyncRequestDelegate<RdCallEditorActionRequest> {
    /**
     * consumer is called at most once. A missing action or editor sends one failure and returns,
     * and success sends one patch response. If the markup contributor is missing or the action
     * throws, the exception propagates and no response is sent.
     */
    override suspend fun execute(session: GuestProjectSession, request: RdCallEditorActionRequest, consumer: (RdResponse) -> Unit) {
        // toInt keeps only the low 32 bits of the Long. This key goes into every decodeString
        // call, so changing it changes which table slot each call reads.
        val stringKey = 21839236182360L.toInt()
        val requestId = request.id
        val actionId = request.actionId
        val action = ActionManager.getInstance().getAction(actionId)
        if (action == null) {
            // The message is two decoded pieces around the action id, tagged with requestId so the
            // reply can be matched to its request.
            consumer(RdFailureResponse(decodeString(-672520170 - -21663, -672520170 - -14933, stringKey) + actionId + decodeString(-672520170 - -21662, 672520170 - 14266, stringKey), requestId))
            return
        }
        val editorId = request.editorId
        val editor = BackendEditorHost.getInstance(session).tryGetOwnRemoteEditor(editorId)
        if (editor == null) {
            // A null editor means the host returned none for this session and id, and the id is
            // appended to the failure text.
            consumer(RdFailureResponse(decodeString(-672520170 - -21665, -672520170 - -3656, stringKey) + editorId, requestId))
            return
        }
        val editorDataContext = EditorUtil.getEditorDataContext(editor)
        val event = AnActionEvent.createFromAnAction(action, null, decodeString(-672520170 - -21659, -672520170 - 5004, stringKey), editorDataContext)
        // Appending requestId gives each request its own suppression key string.
        val suppressorKey = decodeString(-672520170 - -21661, -672520170 - -5409, stringKey) + requestId
        // This check runs before the lifetime exists, so a missing contributor throws with nothing
        // left to terminate.
        val markupModelContributor = editor.document.markupModelContributor ?: throw IllegalStateException(decodeString(-672520170 - -21671, -672520170 - 10110, stringKey))
        // Markup synchronization stays suppressed until the patch has been sent
        val definition = LifetimeDefinition()
        try {
            // suppress sits inside try, so the finally block ends the suppression even if
            // suppress, the action or consumer throws.
            markupModelContributor.suppressor.suppress(definition.lifetime, suppressorKey)
            val patch = BackendPatchEngine.getInstance(session.appSession).executeBulkUpdate(editor) {
                // The action runs inside the bulk update lambda, so the patch sent below comes
                // from that single update.
                action.actionPerformed(event)
            }
            // The response is sent before terminate, while the suppression is still held.
            consumer(RdPatchResponse(patch, requestId))
        } finally {
            definition.terminate()
        }
    }

    private companion object {
        // Per-position keys for unpacking the string table
        private val chunkKeys: IntArray = intArrayOf(66, 93, 54, 92, 113, 112, 84)

        // Seed chosen by the first character of an encoded string
        private val seedTable: IntArray = intArrayOf(
            12, 178, 189, 8, 17, 227, 30, 73, 114, 173,
            1, 27, 250, 4, 215, 10, 230, 121, 71, 237,
            59, 50, 170, 48, 0, 139, 53, 238, 179, 49,
            147, 63, 185, 62, 67, 120, 241, 190, 236, 132,
            88, 33, 152, 51, 86, 14, 198, 222, 91, 35,
            24, 182, 31, 61, 13, 162, 254, 211, 9, 128,
            252, 23, 201, 186, 65, 102, 204, 52, 37, 218,
            159, 95, 3, 200, 42, 168, 74, 175, 119, 55,
            176, 184, 167, 2, 87, 54, 19, 107, 41, 244,
            165, 231, 153, 194, 232, 163, 78, 43, 169, 127,
            44, 196, 98, 82, 233, 122, 199, 180, 105, 137,
            109, 99, 79, 202, 117, 28, 5, 56, 187, 155,
            69, 247, 191, 26, 193, 253, 60, 106, 129, 76,
            245, 183, 217, 192, 83, 174, 161, 133, 146, 115,
            243, 177, 135, 85, 90, 81, 113, 205, 92, 188,
            7, 21, 40, 11, 224, 126, 235, 29, 144, 32,
            70, 239, 242, 25, 72, 208, 103, 111, 46, 213,
            142, 58, 116, 181, 223, 104, 141, 221, 240, 77,
            100, 145, 84, 171, 15, 172, 164, 151, 47, 140,
            209, 96, 130, 203, 16, 93, 246, 143, 45, 20,
            150, 22, 214, 212, 248, 125, 160, 57, 124, 234,
            148, 156, 38, 134, 39, 154, 251, 138, 89, 249,
            220, 219, 118, 255, 166, 75, 80, 226, 123, 158,
            34, 207, 131, 197, 210, 157, 149, 112, 94, 68,
            136, 36, 195, 110, 206, 18, 66, 229, 64, 225,
            228, 97, 6, 216, 108, 101
        )

        /**
         * Holds the encoded entries filled by init, at most 10, and indexed by the same slot as
         * stringCache.
         */
        private val strings: Array<String?>

        /**
         * Holds each decoded entry by slot so decoding happens once per slot.
         */
        private val stringCache: Array<String?>

        // Unpacks the length-prefixed chunks of both encoded sections into the string table
        init {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var source = ""
            var sourceLength = source.length
            var chunkLength = 0x17
            var position = -1
            var sectionKey = 74
            var lastSection = false
            while (true) {
                // An empty section ends unpacking at once and leaves the remaining entries null.
                if (source.isEmpty()) break
                position++
                val chars = source.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // Each char is XORed with sectionKey xor chunkKeys[index % 7], so the pattern
                    // repeats every 7 chars. For example, index 9 uses chunkKeys[2].
                    chars[index] = (chars[index].code xor (sectionKey xor chunkKeys[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                decoded[count++] = String(chars).intern()
                position += chunkLength
                if (position < sourceLength) {
                    // The char after a chunk gives the next chunk's length, and the position++ at
                    // the loop top skips that length char.
                    chunkLength = source[position].code
                } else if (lastSection) {
                    break
                } else {
                    source = ""
                    sourceLength = source.length
                    chunkLength = 0x1e
                    // Setting position to -1 lets the pre-increment land on 0 for the second
                    // section, which has its own length and key.
                    position = -1
                    sectionKey = 89
                    lastSection = true
                }
            }
            strings = decoded
            stringCache = arrayOfNulls(10)
        }

        private fun decodeString(index: Int, salt: Int, key: Int): String {
            // The slot is masked to 16 bits, and callers must produce a value from 0 to 9 or the
            // array access throws.
            val slot = (index xor key xor 0x4ded) and 0xffff
            if (stringCache[slot] == null) {
                // A null entry returns an empty string without caching it.
                val chars = (strings[slot] ?: return "").toCharArray()
                // The low byte of the first encoded char picks one of the 256 seeds.
                val seed = seedTable[chars[0].code and 0xff]
                val mixed = salt xor key
                // Wraparound keeps the key within 0..255. For example, 10 - 30 = -20 becomes 236.
                var evenKey = (mixed and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                // oddKey uses bits 8 to 15 of mixed, while evenKey uses bits 0 to 7.
                var oddKey = ((mixed and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (position in chars.indices) {
                    if (position % 2 == 0) {
                        chars[position] = (chars[position].code xor evenKey).toChar()
                        // The next key rotates the current one right by 3 within 8 bits and XORs
                        // in the just-decoded char. For example, key 0x01 becomes 0x20, and XORing
                        // 'A' (0x41) gives 0x61. Even and odd positions keep separate chains.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                    } else {
                        chars[position] = (chars[position].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                    }
                }
                // After a slot is cached, later calls ignore salt and key for that slot.
                stringCache[slot] = String(chars).intern()
            }
            // The assertion holds because the slot was either cached earlier or filled just above.
            return stringCache[slot]!!
        }
    }
}
