/*
 * Switches a guest session's selected file editor from an old editor to a new one. It first
 * updates Swing showing and focus marks on both editors, then either selects the new editor inside
 * a shared composite or, when the composites differ, records the new composite on the manager and
 * publishes selectionChanged on the project message bus. For controller clients this runs inside a
 * CommandProcessor command with trace logging; for other clients it runs directly after an info
 * log. The companion builds a small string table once and decodes entries on demand for that log
 * line.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rdserver.unattendedHost.isControllerClientId

class ChangeSelectionTask(val manager: GuestFileEditorManager,
                          val oldEditorWithProvider: FileEditorWithProvider?,
                          val newEditorWithProvider: FileEditorWithProvider?,
                          val sharedFileEditorManager : FileEditorManagerEx) : Runnable {
  override fun run() {
    // Once the manager's service lifetime has ended, nothing is marked, selected or published.
    if (manager.serviceLifetime.isNotAlive) return
    val oldEditor = oldEditorWithProvider?.fileEditor
    val newEditor = newEditorWithProvider?.fileEditor
    // Composites are resolved before any change so that comparing them separates a switch within
    // one composite from a move between composites; two null editors give two null composites,
    // which count as equal.
    val oldComposite = if (oldEditor != null) manager.getComposite(oldEditor) else null
    val newComposite = if (newEditor != null) manager.getComposite(newEditor) else null
    if (oldEditor != null) {
      // Focus is cleared on the outer component and, for text editors, separately on the inner
      // content component, because each Swing component carries its own mark.
      UIUtil.markAsFocused(oldEditor.component, false)
      if (oldEditor is TextEditor) {
        UIUtil.markAsFocused(oldEditor.editor.contentComponent, false)
      }
      // The showing mark is removed only when both editors share a composite; otherwise the old
      // editor keeps it here.
      if (oldComposite == newComposite) {
        UIUtil.markAsShowing(oldEditor.component, false)
        if (oldEditor is TextEditor) {
          UIUtil.markAsShowing(oldEditor.editor.contentComponent, false)
        }
      }
    }
    if (newEditor != null) {
      UIUtil.markAsShowing(newEditor.component, true)
      UIUtil.markAsFocused(newEditor.component, true)
      if (newEditor is TextEditor) {
        UIUtil.markAsShowing(newEditor.editor.contentComponent, true)
        UIUtil.markAsFocused(newEditor.editor.contentComponent, true)
      }
    }
    // For a controller client id, the change runs as a CommandProcessor command with null project,
    // name and group id.
    if (isControllerClientId(manager.session.clientId)) {
      CommandProcessor.getInstance().executeCommand(
        null,
        {
          if (GuestFileEditorManager.logger.isTraceEnabled)
            GuestFileEditorManager.logger.trace("clientId: ${manager.session.clientId}, oldEditor: $oldEditor, newEditor: $newEditor")
          // Within one composite only the selected editor changes and no manager event fires; a
          // null new editor leaves the selection as it is.
          if (oldComposite == newComposite) {
            if (newEditorWithProvider != null && newComposite != null) {
              newComposite.setSelectedEditor(newEditorWithProvider)
            }
          } else {
            // selectedComposite is set before syncPublisher is called, so listeners, which run
            // synchronously, already see the new composite when they handle selectionChanged.
            val event = FileEditorManagerEvent(sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider)
            manager.selectedComposite = newComposite
            manager.session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event)
          }
        },
        null, null)
    } else {
      // The log text joins three table entries with the client id and both editors; the two
      // outcomes below match the command branch but are tested in the opposite order.
      GuestFileEditorManager.logger.info(decodeString(1246475700 - 3858, 1246475700 + 12176, decodeSeed.toInt()) + manager.session.clientId +
                                         decodeString(1246475700 - 3857, 1246475700 - 7921, decodeSeed.toInt()) + oldEditor +
                                         decodeString(1246475700 - 3856, -1246475700 - -12988, decodeSeed.toInt()) + newEditor)
      if (oldComposite != newComposite) {
        val event = FileEditorManagerEvent(sharedFileEditorManager, oldEditorWithProvider, newEditorWithProvider)
        manager.selectedComposite = newComposite
        manager.session.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).selectionChanged(event)
      } else if (newEditorWithProvider != null && newComposite != null) {
        newComposite.setSelectedEditor(newEditorWithProvider)
      }
    }
  }

  companion object {
    /**
     * decodeSeed is narrowed with toInt at each call and serves as the shared mask for choosing
     * and unmasking entries.
     */
    private val decodeSeed: Long = 100140211009081
    private val decodeKeys = intArrayOf(0x3A, 0xFA, 0xF9, 0x54, 0x7D, 0xE2, 0xAF, 0x1A, 0x0D, 0xA9, 0xAB, 0x11, 0x67, 0xC3, 0xDF, 0x71, 0x0E, 0x83, 0xAC, 0xE0, 0x4F, 0x1F, 0xF8, 0x39, 0x56, 0x59, 0x06, 0xC7, 0x97, 0xA6, 0x22, 0x96, 0xE8, 0x14, 0x63, 0xE3, 0x21, 0xFD, 0x61, 0x90, 0x28, 0x20, 0xA5, 0x7F, 0x16, 0x73, 0x23, 0x53, 0x9E, 0xC1, 0xBE, 0x9A, 0x7E, 0x87, 0x55, 0xC8, 0x0C, 0x8D, 0x44, 0xED, 0x70, 0x2D, 0xF6, 0xEE, 0xF3, 0xCC, 0xFB, 0xBF, 0xDC, 0xCF, 0x6C, 0x8F, 0x34, 0x29, 0xD6, 0x3E, 0x37, 0x98, 0x6D, 0xA3, 0xAA, 0x5A, 0x36, 0xDD, 0x76, 0x40, 0xEC, 0x41, 0xD8, 0x78, 0xA0, 0x50, 0x2E, 0xE1, 0xA1, 0xDE, 0x5C, 0x08, 0x4D, 0xCE, 0xE9, 0x81, 0x13, 0xE7, 0x5F, 0x1E, 0x0F, 0xEA, 0x2B, 0x05, 0xC5, 0xD4, 0xD7, 0xB5, 0x99, 0xB7, 0xD0, 0x18, 0x74, 0xE4, 0x69, 0x9C, 0x6B, 0xBB, 0x0B, 0x64, 0x6F, 0xD3, 0x48, 0x31, 0x80, 0x02, 0x1D, 0x77, 0xC6, 0x5D, 0x8A, 0xB8, 0xE5, 0x1C, 0x82, 0x0A, 0xB4, 0x35, 0x5B, 0x79, 0x30, 0x8B, 0x4C, 0x65, 0x17, 0x4B, 0x9B, 0x3F, 0x9D, 0x8C, 0x84, 0x10, 0x4E, 0x58, 0x49, 0x92, 0x7C, 0x57, 0x1B, 0x32, 0x46, 0x52, 0x07, 0x03, 0x94, 0xC0, 0x3D, 0x95, 0xB0, 0x86, 0xF0, 0x8E, 0x6A, 0xF2, 0xC4, 0x91, 0x88, 0x66, 0xA8, 0xBD, 0xB3, 0x12, 0xAD, 0x9F, 0xD5, 0xF5, 0x45, 0x85, 0xCB, 0x47, 0xF1, 0x72, 0xA4, 0xC2, 0xFC, 0x00, 0xA7, 0x3C, 0x89, 0x7B, 0xDB, 0x01, 0x15, 0xD9, 0x7A, 0x5E, 0xCD, 0xD2, 0xF4, 0xB2, 0x6E, 0xBC, 0x51, 0xFF, 0x60, 0x26, 0x3B, 0x25, 0x43, 0xB6, 0x2C, 0x62, 0x75, 0x2F, 0x19, 0xB1, 0xBA, 0x38, 0xCA, 0xAE, 0x42, 0xF7, 0xEF, 0xA2, 0x24, 0xFE, 0xD1, 0x04, 0x93, 0x4A, 0x68, 0xEB, 0x33, 0x2A, 0x27, 0xB9, 0xE6, 0xDA, 0xC9, 0x09)
    /**
     * While the table is built, each chunk character is XORed with the blob key and with chunkKeys
     * cycled by position mod 7.
     */
    private val chunkKeys = intArrayOf(64, 40, 93, 63, 16, 47, 119)
    private val encodedStrings: Array<String?>

    // Splits the two packed blobs into length-prefixed chunks and unmasks each chunk into the string table.
    init {
      val strings = arrayOfNulls<String>(5)
      var count = 0
      var blob = ""
      var chunkLength = 9
      var position = -1
      var key = 46
      var secondBlob = false
      while (true) {
        if (blob.isEmpty()) break
        position++
        val chars = blob.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor chunkKeys[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        position += chunkLength
        // The character right after a chunk gives the next chunk's length; passing the end of the
        // first blob switches to the second blob with its own key and starting length, and passing
        // the end of the second stops the loop.
        if (position < blob.length) {
          chunkLength = blob[position].code
          continue
        }
        if (secondBlob) break
        blob = ""
        chunkLength = 6
        position = -1
        key = 70
        secondBlob = true
      }
      encodedStrings = strings
    }

    /**
     * Lazily filled cache with the same five slots as encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(5)

    // Decodes one entry of the string table lazily and caches the result.
    private fun decodeString(line: Int, longOne: Int, longTwo: Int): String {
      // Index is ((line xor longTwo) xor constant) masked to 16 bits; it must fall in 0 to 4 or
      // the array access throws.
      val index = line xor longTwo xor 0xFFFFD099.toInt() and 0xFFFF
      if (decodedStrings[index] == null) {
        val encoded = (encodedStrings[index] ?: return "").toCharArray()
        // The byte of decodeKeys chosen by the first encoded character is subtracted from the low
        // and second bytes of longOne xor longTwo, each wrapped into 0 to 255, to seed two running
        // keys.
        var keyByte = decodeKeys[encoded[0].code and 0xFF]
        var tempOne = (longOne xor longTwo and 0xFF) - keyByte
        if (tempOne < 0) tempOne += 256
        var tempTwo = ((longOne xor longTwo and 0xFFFF) ushr 8) - keyByte
        if (tempTwo < 0) tempTwo += 256
        // Even positions use tempOne and odd positions use tempTwo; after each character its key
        // is rotated left by 5 within a byte and XORed with the decoded character, so every step
        // depends on the output before it.
        for (i in encoded.indices) {
          if (i % 2 == 0) {
            encoded[i] = (encoded[i].code xor tempOne).toChar()
            tempOne = (tempOne shl 5 or (tempOne ushr 3) xor encoded[i].code) and 0xFF
          } else {
            encoded[i] = (encoded[i].code xor tempTwo).toChar()
            tempTwo = (tempTwo shl 5 or (tempTwo ushr 3) xor encoded[i].code) and 0xFF
          }
        }
        // Interned and cached, so later calls with the same index skip decoding.
        decodedStrings[index] = String(encoded).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
