/*
 * Applies a guest's patch to the backend's documents, editor selections and clipboard, and answers
 * with a success or a retry response. execute looks up the session's document host, editor host
 * and copy-paste manager and passes them to applyClientPatch. That method checks the versions the
 * patch expects, applies each change by type, then checks the versions the patch says it produces.
 * Both checks go through checkVersions, fed from either the expected or the updated lists. Message
 * text comes from a string table in the companion, decoded on first use and cached.
 */
package com.jetbrains.rdserver.document

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.RdApplyPathRequest
import com.jetbrains.rd.ide.model.RdClipboardChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSelectionChangeBase
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.clipboard.GuestCopyPasteManager
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate

/**
 * File-level logger, used for unknown change types and for version mismatches found after a patch
 * is applied.
 */
private val logger = Logger.getInstance(BackendPatchExecutorDelegate::class.java)

internal class BackendPatchExecutorDelegate : BackendAsyncRequestDelegate<RdApplyPathRequest> {
  // The consumer gets exactly one response when applyClientPatch returns; if it throws, the
  // exception propagates and the consumer is never called.
  override suspend fun execute(
    session: GuestProjectSession,
    request: RdApplyPathRequest,
    consumer: (RdResponse) -> Unit
  ) {
    val patch = request.patch
    val documentHost = BackendDocumentHost.getInstance(session)
    val editorHost = BackendEditorHost.getInstance(session)
    val copyPasteManager = GuestCopyPasteManager.getInstance(session.appSession)
    val response = applyClientPatch(patch, request.id, documentHost, editorHost, copyPasteManager)
    consumer(response)
  }

  private fun applyClientPatch(
    patch: RdPatch,
    requestId: Int,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager
  ): RdResponse {
    val stringKey = 76086950058530L.toInt()
    // A patch without features is rejected by throwing before any version check, so nothing is
    // applied.
    if (patch.features == null) {
      throw IllegalArgumentException(decryptString(-1604427870 - -11624, -1604427870 - -20936, stringKey))
    }

    val versionsAreOk = checkExpectedVersions(patch, documentHost, editorHost, copyPasteManager)
    if (!versionsAreOk) {
      // Nothing has been applied yet, so a mismatch only yields a retry response carrying the
      // request id.
      return RdRetryResponse(decryptString(-1604427870 - -11625, -1604427870 - -9328, stringKey), requestId)
    }

    try {
      // The flag is set on every expected editor this session owns while changes run; the finally
      // block clears it again even if a change throws.
      if (patch.disableCaretShiftOnWhitespace) {
        patch.expectedEditorIds.forEach {
          editorHost.tryGetOwnRemoteEditor(it)?.putUserData(EditorImpl.DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION, true)
        }
      }

      // Changes run in list order; an unmatched type is logged with its class name and skipped,
      // and the loop goes on.
      for (change in patch.changes) {
        when (change) {
          is RdDocumentChangeBase -> documentHost.applyChange(change)
          is RdSelectionChangeBase -> editorHost.applyChange(change)
          is RdClipboardChange -> copyPasteManager.applyChange(change)
          else -> logger.error(decryptString(-1604427870 - -11622, -1604427870 - -38209, stringKey) + change::class.simpleName)
        }
      }
    }
    finally {
      if (patch.disableCaretShiftOnWhitespace) {
        patch.expectedEditorIds.forEach {
          editorHost.tryGetOwnRemoteEditor(it)?.putUserData(EditorImpl.DISABLE_CARET_SHIFT_ON_WHITESPACE_INSERTION, null)
        }
      }
    }

    // A mismatch here is only logged: applied changes are not undone and the response is still a
    // success.
    val versionsAreUpdated = checkUpdatedVersions(patch, documentHost, editorHost, copyPasteManager)
    if (!versionsAreUpdated) {
      logger.error(decryptString(-1604427870 - -11623, 1604427870 - 22859, stringKey))
    }

    return RdSuccessResponse(requestId)
  }

  private fun checkExpectedVersions(
    patch: RdPatch,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager
  ): Boolean = checkVersions(
    patch.expectedDocIds,
    patch.expectedDocVersions,
    patch.expectedEditorIds,
    patch.expectedEditorVersions,
    patch.expectedClipboardVersion,
    documentHost,
    editorHost,
    copyPasteManager
  )

  private fun checkUpdatedVersions(
    patch: RdPatch,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager
  ): Boolean = checkVersions(
    patch.updatedDocIds,
    patch.updatedDocVersions,
    patch.updatedEditorIds,
    patch.updatedEditorVersions,
    patch.updatedClipboardVersion,
    documentHost,
    editorHost,
    copyPasteManager
  )

  private fun checkVersions(
    docIds: List<RdDocumentId>,
    docVersions: List<RdDocumentVersion>,
    editorIds: List<TextControlId>,
    editorVersions: List<RdEditorVersion>,
    clipboardVersion: Int?,
    documentHost: BackendDocumentHost,
    editorHost: BackendEditorHost,
    copyPasteManager: GuestCopyPasteManager
  ): Boolean {
    // Ids pair with versions by index, so each version list must be at least as long as its id
    // list. A missing synchronizer makes return false leave checkVersions itself, because all is
    // inline. Empty lists pass, and a null clipboard version skips that check. Example: docIds [a,
    // b], a matches and b has no synchronizer, so the result is false and editors are never
    // checked.
    return docIds.withIndex().all { (i, id) ->
      val version = documentHost.tryGetSynchronizer(id)?.version ?: return false
      version == docVersions[i]
    } && editorIds.withIndex().all { (i, id) ->
      val version = editorHost.tryGetSynchronizer(id)?.version ?: return false
      version == editorVersions[i]
    } && clipboardVersion?.let { it == copyPasteManager.version } ?: true
  }

  // The companion's table is shared by all instances and filled once, when the companion is
  // initialised.
  companion object {
    // Per-position masks used while unpacking the string table
    private val CHUNK_MASKS = intArrayOf(101, 9, 10, 89, 99, 15, 93)

    // Start offsets for decoding, chosen by the first character of an encoded string
    private val SHIFTS = intArrayOf(
      68, 229, 8, 70, 90, 22, 234, 204, 168, 200, 174, 1, 210, 242, 253, 3,
      248, 84, 31, 48, 52, 148, 114, 251, 190, 94, 239, 198, 130, 9, 167, 46,
      180, 207, 161, 14, 196, 92, 241, 137, 201, 225, 247, 189, 54, 23, 105, 55,
      131, 221, 208, 220, 4, 142, 157, 165, 15, 135, 49, 33, 249, 193, 122, 254,
      41, 140, 85, 141, 235, 66, 27, 93, 79, 58, 183, 217, 28, 6, 0, 184,
      20, 231, 222, 109, 30, 195, 199, 252, 150, 226, 112, 170, 232, 255, 158, 71,
      159, 98, 87, 78, 69, 155, 129, 214, 160, 113, 89, 39, 240, 74, 136, 143,
      228, 35, 151, 57, 138, 36, 65, 177, 233, 17, 175, 95, 146, 34, 43, 172,
      176, 230, 104, 32, 224, 171, 219, 185, 166, 12, 212, 187, 111, 26, 44, 145,
      81, 117, 192, 213, 107, 16, 116, 203, 164, 124, 132, 243, 186, 61, 62, 72,
      237, 127, 125, 154, 102, 19, 223, 205, 126, 191, 216, 144, 120, 197, 99, 108,
      67, 50, 45, 40, 134, 42, 178, 149, 13, 244, 173, 106, 5, 91, 218, 97,
      182, 29, 80, 179, 202, 88, 53, 76, 7, 169, 119, 37, 215, 236, 38, 133,
      10, 103, 47, 115, 156, 82, 152, 86, 162, 211, 194, 246, 118, 24, 123, 25,
      147, 2, 209, 63, 11, 18, 227, 250, 21, 238, 163, 83, 75, 153, 64, 60,
      77, 245, 128, 96, 188, 101, 100, 139, 59, 121, 51, 110, 56, 206, 73, 181
    )

    /**
     * encryptedStrings holds the packed entries; decryptedStrings caches decoded results at the
     * same index.
     */
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    init {
      val strings = arrayOfNulls<String>(4)
      // The second call starts writing at the count the first returned, so both blobs fill one
      // array of four slots.
      val count = unpackStrings("", 19, 110, strings, 0)
      unpackStrings("", 36, 8, strings, count)
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(4)
    }

    // Splits a blob of length-prefixed chunks (the first length is given) and unmasks each chunk
    private fun unpackStrings(blob: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      // Starting at -1 makes the first increment land on 0; for later chunks the increment steps
      // past the length character.
      var position = -1
      if (blob.isEmpty()) return start
      while (true) {
        position++
        val chars = blob.substring(position, position + length).toCharArray()
        var j = 0
        do {
          // Each character is masked with mask xor a CHUNK_MASKS entry chosen by its position mod
          // 7, so position 8 uses entry 1.
          chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        target[count++] = String(chars).intern()
        position += length
        // The return value is the next free index, which is start plus the number of chunks read.
        if (position >= blob.length) return count
        length = blob[position].code
      }
    }

    // Decodes an entry of the string table once and caches the result
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits form the index, and it must fall inside the table or the array access
      // throws.
      val index = (id xor key xor 0xffffd728.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      // A null slot yields an empty string, and that result is not cached.
      val chars = (encryptedStrings[index] ?: return "").toCharArray()
      val shift = SHIFTS[chars[0].code and 0xff]
      val mixed = seed xor key
      // Each key is one byte of seed xor key minus the shift, wrapped into 0..255; a byte of 10
      // with shift 68 gives -58 + 256 = 198.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each character its key is rotated
      // right by 3 within eight bits and xored with the decoded character, so each output depends
      // on earlier characters of the same parity.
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
      // The cache key is the index alone, so the first seed used for an index fixes its result for
      // later calls.
      decryptedStrings[index] = result
      return result
    }
  }
}
