/*
 * Mirrors what one client (whom, the leader) has open in its editors into another client's (who,
 * the follower) editors within one project. The class listens to file-editor events: when the
 * leader opens or selects a text editor, syncFollower opens the same file for the follower and
 * pairs the two editors through an EditorToEditorSynchronizer. Each pair is kept in
 * synchronizedEditors until a lifetime ends. When the follower moves to a different file itself,
 * following is cancelled, unless FollowMeManager reports full sync between the two clients. Log
 * and dump texts are built by decrypt from a string table held in the companion object.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.info
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.followMe.FollowMeManager

internal class FollowMeSynchronizer(
    private val lifetime: Lifetime,
    private val who: ClientId,
    private val whom: ClientId,
    private val project: Project
) : FileEditorManagerListener {
    /**
     * Keyed by the leader's editor, so each leader editor has at most one synchronizer. Entries
     * are removed when the pair's lifetime ends.
     */
    private val synchronizedEditors = HashMap<Editor, EditorToEditorSynchronizer>()
    private val logger = getLogger(
        decrypt(-1648356534, -1648358639, 45996453125072L.toInt()) + who +
            decrypt(-1648356533, 1648345815, 45996453125072L.toInt()) + whom
    )

    init {
        // On construction, the editor the leader has selected at that moment is synced at once,
        // without waiting for the next event.
        ClientId.withClientId(whom) {
            FileEditorManager.getInstance(project).selectedTextEditor as? EditorImpl
        }?.also { syncFollower(it) }
    }

    // uses who client id
    private fun syncFollower(leadEditor: EditorImpl) {
        // Runs as the follower. The early returns inside this block leave syncFollower entirely,
        // so nothing is installed for files without a backing VirtualFile or for ignored ones.
        val followEditor = ClientId.withClientId(who) {
            val leadFile = FileDocumentManager.getInstance().getFile(leadEditor.document) ?: return

            if (shouldIgnore(leadFile, leadEditor)) return

            // Opens the file with focus for the follower even when this leader editor is already
            // paired. That check comes below, so only the installation is de-duplicated.
            val editors = FileEditorManager.getInstance(project)
                .openFile(leadFile, true)

            editors
                .firstOrNull()?.let { it as? TextEditor }?.editor as? EditorImpl
        }

        // If the leader editor is already paired, or the follower's first editor for the file is
        // not a text EditorImpl, the follower keeps the opened file but no new synchronizer is
        // created.
        if (leadEditor in synchronizedEditors) return
        if (followEditor == null) return

        val leadEditorLifetime = leadEditor.disposable.createLifetime()
        val followEditorLifetime = followEditor.disposable.createLifetime()
        // The sync lives only while the synchronizer's lifetime and both editors' disposables are
        // alive. Closing either editor ends it.
        val editorsSyncLifetime = lifetime.intersect(leadEditorLifetime).intersect(followEditorLifetime)

        val synchronizer = EditorToEditorSynchronizer(leadEditor, followEditor, editorsSyncLifetime)
        synchronizer.install()
        synchronizedEditors[leadEditor] = synchronizer
        // Dropping the entry lets the same leader editor be paired again later, for example after
        // the follower's editor was closed and reopened.
        editorsSyncLifetime.onTerminationIfAlive {
            synchronizedEditors -= leadEditor
        }
    }

    /**
     * Called under the follower's client id, so the local-id check is about the follower.
     */
    private fun shouldIgnore(leadFile: VirtualFile, leadEditor: EditorImpl): Boolean {
        // In-memory LightVirtualFile documents are never mirrored.
        if (leadFile is LightVirtualFile) return true

        if (ClientId.isCurrentlyUnderLocalId) return false

        val manager = BackendDocumentHost.getInstance(project)
        // A document with no backend synchronizer, or one whose id is a local file, is mirrored.
        // Any other synchronized document is skipped for a non-local follower.
        val synchronizer = manager.tryGetSynchronizer(leadEditor.document) ?: return false
        if (synchronizer.documentId.isLocalFile) return false
        return true
    }

    override fun fileOpenedSync(
        source: FileEditorManager,
        file: VirtualFile,
        editorsWithProviders: MutableList<FileEditorWithProvider>
    ) {
        // The destructured component is the FileEditor of each entry. Only the entry for the
        // opened file itself is used.
        val editorWithProvider = editorsWithProviders.find { (editor) -> editor.file == file }
        // Checked before the client test, because this has to react to the follower's own
        // openings. Only the leader's openings go on to syncFollower.
        if (followerBreaksFollowing(editorWithProvider?.fileEditor)) return
        if (ClientId.current != whom) return

        val leadEditor = (editorWithProvider?.fileEditor as? TextEditor)?.editor as? EditorImpl ?: return
        syncFollower(leadEditor)
    }

    override fun selectionChanged(event: FileEditorManagerEvent) {
        // The new editor must be a text EditorImpl, or the event is ignored for both clients.
        val leadEditor = (event.newEditor as? TextEditor)?.editor as? EditorImpl ?: return

        if (followerBreaksFollowing(event.newEditor)) return
        if (ClientId.current != whom) return

        syncFollower(leadEditor)
    }

    /**
     * Returns true only for the follower's own events, and only when it moved to a file other than
     * the leader's selected one. In that case it also unregisters the follower from
     * FollowMeManager. When syncFollower opens the leader's file for the follower, the files
     * match, so that opening does not end following. Both files being null also counts as a match.
     */
    private fun followerBreaksFollowing(fileEditor: FileEditor?): Boolean {
        if (ClientId.current != who) return false

        val doSyncSelection = FollowMeManager.getInstance(project)
            .isFullSyncBetween(who, whom)
        // With full sync between the clients, the follower may move freely without breaking the
        // link.
        if (doSyncSelection) return false

        val followeeSelectedEditor = ClientId.withClientId(whom) {
            FileEditorManager.getInstance(project).selectedEditor
        }
        val followeeSelectedFile = followeeSelectedEditor?.file
        val followSelectedFile = fileEditor?.file

        // Logs both editors on a mismatch, then logs the unregistration below.
        if (followeeSelectedFile != followSelectedFile) {
            logger.info {
                decrypt(-558036324, -558034962, 127861734425142L.toInt()) + fileEditor +
                    decrypt(-558036323, -558011412, 127861734425142L.toInt()) + followeeSelectedEditor
            }
        }
        if (followeeSelectedFile == followSelectedFile) return false
        logger.info {
            decrypt(-558036326, 558029847, 127861734425142L.toInt()) + who +
                decrypt(-558036325, 558025560, 127861734425142L.toInt()) + whom
        }
        FollowMeManager.getInstance(project)
            .unregisterFollower(who)
        return true
    }

    /**
     * Produces a multi-line text with the two client ids and whether the lifetime is alive, then
     * one block per active editor pair from its own dump.
     */
    fun dump(): String {
        val sb = StringBuilder()

        sb.appendln(decrypt(-90231871, 90227557, 83240851399535L.toInt()))
        sb.appendln(decrypt(-90231857, -90214876, 83240851399535L.toInt()) + who)
        sb.appendln(decrypt(-90231859, -90220802, 83240851399535L.toInt()) + whom)
        sb.appendln(decrypt(-90231860, 90229877, 83240851399535L.toInt()) + lifetime.isAlive)
        sb.appendln(decrypt(-90231861, -90219268, 83240851399535L.toInt()))
        for (editor in synchronizedEditors.values) {
            sb.appendln(editor.dump())
        }

        return sb.toString()
    }

    companion object {
        // Per-position masks used when unpacking the string table
        private val CHUNK_MASK = intArrayOf(47, 73, 114, 38, 40, 50, 65)

        // Maps the first character of a packed string to its key offset
        private val SHIFT_TABLE = intArrayOf(
            22, 114, 7, 203, 74, 238, 234, 245, 87, 130,
            70, 39, 196, 224, 230, 232, 47, 155, 54, 41,
            218, 208, 168, 202, 254, 23, 248, 78, 176, 31,
            88, 131, 58, 143, 56, 172, 107, 236, 11, 27,
            186, 77, 227, 99, 250, 165, 75, 226, 136, 135,
            60, 167, 83, 67, 40, 84, 35, 16, 171, 243,
            255, 57, 13, 249, 164, 142, 174, 68, 222, 63,
            15, 181, 240, 2, 82, 189, 137, 86, 152, 160,
            217, 26, 105, 109, 195, 123, 237, 228, 118, 200,
            10, 209, 242, 59, 38, 157, 201, 5, 25, 50,
            229, 175, 21, 151, 149, 221, 215, 251, 134, 53,
            210, 112, 140, 161, 159, 79, 184, 116, 43, 128,
            206, 34, 65, 146, 213, 71, 138, 8, 191, 207,
            144, 49, 133, 205, 246, 197, 24, 3, 85, 239,
            192, 46, 252, 80, 110, 111, 216, 61, 132, 51,
            66, 223, 193, 120, 198, 180, 95, 187, 92, 129,
            127, 147, 162, 0, 93, 220, 153, 106, 121, 104,
            199, 108, 214, 204, 45, 166, 183, 28, 145, 29,
            244, 253, 98, 12, 241, 1, 90, 6, 124, 148,
            4, 233, 170, 55, 150, 32, 182, 102, 14, 42,
            158, 212, 169, 125, 141, 81, 119, 103, 97, 235,
            139, 96, 9, 154, 115, 33, 156, 225, 30, 231,
            179, 219, 211, 18, 173, 91, 100, 188, 19, 177,
            48, 194, 73, 37, 69, 126, 190, 101, 72, 62,
            44, 185, 36, 89, 52, 178, 17, 20, 64, 117,
            122, 163, 94, 76, 247, 113
        )

        /**
         * Holds up to 36 packed entries from the unpacking below. stringCache has the same size
         * and is filled lazily by decrypt.
         */
        private val encryptedStrings: Array<String?>
        private val stringCache: Array<String?>

        // Unpacks the length-prefixed chunks of both blobs into the string table
        init {
            // Each chunk is XORed with key xor CHUNK_MASK[index % 7]. The character after a chunk
            // gives the next chunk's length. The first blob starts with length 50 and key 24, and
            // the second with length 25 and key 79.
            val strings = arrayOfNulls<String>(36)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 50
            var offset = -1
            var key = 24
            var lastBlob = false
            while (true) {
                if (blob.isEmpty()) break
                offset++
                val chars = blob.substring(offset, offset + chunkLength).toCharArray()
                var index = 0
                do {
                    chars[index] = (chars[index].code xor (key xor CHUNK_MASK[index % 7])).toChar()
                    index++
                } while (index < chars.size)
                strings[count++] = String(chars).intern()
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                // After the second blob is used up, the loop ends.
                if (lastBlob) break
                blob = ""
                blobLength = blob.length
                chunkLength = 25
                offset = -1
                key = 79
                lastBlob = true
            }
            encryptedStrings = strings
            stringCache = arrayOfNulls(36)
        }

        // Decodes a table entry on first use and caches the result
        private fun decrypt(slotSeed: Int, keySeed: Int, methodKey: Int): String {
            // The slot is the low 16 bits of the mixed seeds, so the same seed pair always maps to
            // the same table entry and cache slot.
            val slot = (slotSeed xor methodKey xor 0xffffc8b8.toInt()) and 0xffff
            if (stringCache[slot] == null) {
                val chars = (encryptedStrings[slot] ?: return "").toCharArray()
                // The first packed character selects a shift from SHIFT_TABLE by its low byte.
                // That shift is subtracted from both keys.
                val shift = SHIFT_TABLE[chars[0].code and 0xff]
                val mixed = keySeed xor methodKey
                // Even positions start from the low byte of mixed and odd positions from its
                // second byte, each wrapped into 0..255. For example, a low byte of 10 with shift
                // 30 gives -20, which becomes 236.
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
                        // Each key is rotated right by 3 within 8 bits and then XORed with the
                        // character just decoded, so every position depends on the ones before it.
                        // For example, key 1 rotates to 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Later calls for the same slot return the cached, interned string without
                // decoding it again.
                stringCache[slot] = String(chars).intern()
            }
            return stringCache[slot]!!
        }
    }
}
