/*
 * Routes the IDE's file editor operations by the calling client's identity. When the current
 * ClientId is local, calls go to the inherited PsiAwareFileEditorManagerImpl behaviour. For any
 * other client, they go to that client's GuestFileEditorManager, a service looked up through the
 * client's project session. The WithRemotes methods and both getAllEditors overloads ignore the
 * caller and combine the local results with those of every guest manager. The companion object
 * holds masked strings that are unpacked when the class loads and unmasked and cached the first
 * time each one is requested.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.isLocal
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.fileEditor.impl.HistoryEntry
import com.intellij.openapi.fileEditor.impl.PsiAwareFileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.VirtualFile

class BackendServerFileEditorManager(project: Project) : PsiAwareFileEditorManagerImpl(project) {
  companion object {
    /**
     * Filled once when the class initialises; decodedStrings caches the unmasked text per slot,
     * and both arrays have 27 slots, so every slot index used by decodeString must be in 0..26.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(27)
    private val logger = Logger.getInstance(BackendServerFileEditorManager::class.java)

    // Splits both packed sources into length-prefixed chunks and unmasks each chunk
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(27)
      var count = 0
      // The second source starts at the count returned by the first, so the two sources fill
      // consecutive slots.
      count = unpackChunks("", 6, 27, result, count)
      unpackChunks("", 26, 126, result, count)
      return result
    }

    /**
     * The first chunk's length is given as firstLength; each later chunk's length is the char code
     * stored just after the previous chunk. For example, with firstLength 3 the first chunk is
     * chars 0..2, position becomes 3, and length is read from char 3. The next loop's increment
     * then skips that length char, so the next chunk starts at 4. Returns the next free slot
     * index.
     */
    private fun unpackChunks(source: String, firstLength: Int, mask: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var position = -1
      // Returns start unchanged, so an empty source writes no slot.
      if (source.isEmpty()) return count
      while (true) {
        position++
        val chars = source.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the mask and a per-position key that repeats every seven
          // chars; XOR undoes itself, so the same step both masks and unmasks.
          chars[index] = (chars[index].code xor (mask xor chunkKey(index % 7))).toChar()
          index++
        }
        while (index < chars.size)
        // Interned, so equal texts share one instance.
        target[count++] = String(chars).intern()
        position += length
        // Stops once position reaches or passes the end of the source.
        if (position >= source.length) return count
        length = source[position].code
      }
    }

    /**
     * Positions 0 to 5 have their own keys, and every other position, which with index % 7 is only
     * 6, gets the default.
     */
    private fun chunkKey(position: Int): Int = when (position) {
      0 -> 118
      1 -> 56
      2 -> 26
      3 -> 76
      4 -> 55
      5 -> 86
      else -> 40
    }

    // Returns the masked string of the selected slot, unmasking it on first use
    private fun decodeString(selector: Int, seed: Int, key: Int): String {
      // The slot comes from the low 16 bits of selector XOR key XOR a fixed constant, and the
      // result has to fall within the 27 slots.
      val index = (selector xor key xor 0xfffffea8.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // A slot that was never filled returns an empty string, and nothing is cached for it.
      val chars = (encodedStrings[index] ?: return "").toCharArray()
      // The low byte of the first char, passed through substitute, gives a shift that lowers both
      // starting keys.
      val shift = substitute(chars[0].code and 0xff)
      val mixed = seed xor key
      // Even-position chars start from the low byte of seed XOR key minus the shift, wrapped into
      // 0..255; for example, 10 - 30 = -20 becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // Odd-position chars start from the second byte of seed XOR key, wrapped the same way.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by three bits within one byte and then mixed with the char
          // just unmasked. Each output therefore depends on every earlier char of the same parity,
          // so chars must be processed in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Cached, so later calls for this slot return at the earlier check without unmasking again.
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps a byte value to another byte value through a fixed table; any input outside 0..254 gets
     * the default.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 248
      1 -> 20
      2 -> 146
      3 -> 41
      4 -> 246
      5 -> 239
      6 -> 133
      7 -> 237
      8 -> 203
      9 -> 48
      10 -> 229
      11 -> 177
      12 -> 117
      13 -> 165
      14 -> 164
      15 -> 14
      16 -> 186
      17 -> 175
      18 -> 32
      19 -> 197
      20 -> 66
      21 -> 156
      22 -> 39
      23 -> 16
      24 -> 69
      25 -> 90
      26 -> 145
      27 -> 33
      28 -> 180
      29 -> 46
      30 -> 169
      31 -> 38
      32 -> 204
      33 -> 198
      34 -> 139
      35 -> 87
      36 -> 217
      37 -> 103
      38 -> 115
      39 -> 167
      40 -> 207
      41 -> 9
      42 -> 238
      43 -> 113
      44 -> 82
      45 -> 67
      46 -> 0
      47 -> 65
      48 -> 4
      49 -> 132
      50 -> 1
      51 -> 210
      52 -> 138
      53 -> 240
      54 -> 108
      55 -> 114
      56 -> 222
      57 -> 43
      58 -> 122
      59 -> 249
      60 -> 92
      61 -> 205
      62 -> 176
      63 -> 99
      64 -> 110
      65 -> 255
      66 -> 31
      67 -> 171
      68 -> 124
      69 -> 55
      70 -> 44
      71 -> 73
      72 -> 34
      73 -> 250
      74 -> 27
      75 -> 157
      76 -> 49
      77 -> 244
      78 -> 188
      79 -> 79
      80 -> 26
      81 -> 160
      82 -> 191
      83 -> 144
      84 -> 125
      85 -> 89
      86 -> 57
      87 -> 216
      88 -> 130
      89 -> 231
      90 -> 81
      91 -> 24
      92 -> 190
      93 -> 230
      94 -> 193
      95 -> 62
      96 -> 93
      97 -> 220
      98 -> 112
      99 -> 10
      100 -> 141
      101 -> 13
      102 -> 17
      103 -> 126
      104 -> 56
      105 -> 22
      106 -> 182
      107 -> 200
      108 -> 254
      109 -> 213
      110 -> 58
      111 -> 7
      112 -> 104
      113 -> 166
      114 -> 153
      115 -> 98
      116 -> 201
      117 -> 12
      118 -> 11
      119 -> 51
      120 -> 28
      121 -> 196
      122 -> 102
      123 -> 251
      124 -> 29
      125 -> 5
      126 -> 121
      127 -> 234
      128 -> 158
      129 -> 137
      130 -> 224
      131 -> 215
      132 -> 21
      133 -> 154
      134 -> 172
      135 -> 233
      136 -> 53
      137 -> 192
      138 -> 101
      139 -> 2
      140 -> 211
      141 -> 85
      142 -> 3
      143 -> 199
      144 -> 118
      145 -> 84
      146 -> 223
      147 -> 163
      148 -> 47
      149 -> 181
      150 -> 119
      151 -> 183
      152 -> 227
      153 -> 151
      154 -> 179
      155 -> 218
      156 -> 107
      157 -> 86
      158 -> 162
      159 -> 91
      160 -> 95
      161 -> 212
      162 -> 78
      163 -> 30
      164 -> 68
      165 -> 72
      166 -> 35
      167 -> 15
      168 -> 37
      169 -> 75
      170 -> 185
      171 -> 77
      172 -> 123
      173 -> 206
      174 -> 187
      175 -> 150
      176 -> 94
      177 -> 106
      178 -> 74
      179 -> 97
      180 -> 189
      181 -> 247
      182 -> 184
      183 -> 59
      184 -> 228
      185 -> 135
      186 -> 241
      187 -> 232
      188 -> 23
      189 -> 194
      190 -> 149
      191 -> 71
      192 -> 242
      193 -> 128
      194 -> 109
      195 -> 64
      196 -> 235
      197 -> 225
      198 -> 243
      199 -> 245
      200 -> 178
      201 -> 208
      202 -> 105
      203 -> 253
      204 -> 143
      205 -> 18
      206 -> 148
      207 -> 116
      208 -> 96
      209 -> 209
      210 -> 63
      211 -> 202
      212 -> 120
      213 -> 161
      214 -> 8
      215 -> 214
      216 -> 134
      217 -> 111
      218 -> 174
      219 -> 54
      220 -> 219
      221 -> 127
      222 -> 236
      223 -> 129
      224 -> 226
      225 -> 170
      226 -> 45
      227 -> 6
      228 -> 83
      229 -> 76
      230 -> 19
      231 -> 168
      232 -> 100
      233 -> 140
      234 -> 36
      235 -> 60
      236 -> 159
      237 -> 40
      238 -> 25
      239 -> 70
      240 -> 155
      241 -> 221
      242 -> 50
      243 -> 52
      244 -> 131
      245 -> 195
      246 -> 252
      247 -> 88
      248 -> 152
      249 -> 80
      250 -> 136
      251 -> 173
      252 -> 142
      253 -> 147
      254 -> 61
      else -> 42
    }
  }

  init {
    // Registers a RemoteEditorDataProvider bound to this manager as soon as the manager is
    // constructed.
    registerExtraEditorDataProvider(RemoteEditorDataProvider(this), null)
  }

  override fun openFileImpl4(window: EditorWindow,
                             file: VirtualFile,
                             entry: HistoryEntry?,
                             options: FileEditorOpenOptions): Pair<Array<FileEditor>, Array<FileEditorProvider>> {
    // Every routed override follows this pattern: a local client goes to the base class, and any
    // other client goes to its own guest manager.
    if (ClientId.isCurrentlyUnderLocalId) return super.openFileImpl4(window, file, entry, options)

    val editorManager = getGuestFileEditorManager(ClientId.current)
    // A client without a project session gets the empty list, which is then converted into the
    // same pair shape.
    return toEditorsAndProviders(editorManager?.openFile(file, false) ?: emptyList())
  }

  override fun getComposite(file: VirtualFile): EditorComposite? {
    if (ClientId.isCurrentlyUnderLocalId) return super.getComposite(file)
    return getGuestFileEditorManager(ClientId.current)?.getComposite(file)
  }

  override fun getAllComposites(file: VirtualFile): List<EditorComposite> {
    if (ClientId.isCurrentlyUnderLocalId) return super.getAllComposites(file)
    return getGuestFileEditorManager(ClientId.current)?.getAllComposites(file) ?: emptyList()
  }

  override fun getComposite(editor: FileEditor): EditorComposite? {
    if (ClientId.isCurrentlyUnderLocalId) return super.getComposite(editor)
    return getGuestFileEditorManager(ClientId.current)?.getComposite(editor)
  }

  override fun createCompositeInstance(file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>): EditorComposite? {
    if (ClientId.isCurrentlyUnderLocalId) return super.createCompositeInstance(file, editorsWithProviders)
    val guestEditorManager = getGuestFileEditorManager(ClientId.current)
    return guestEditorManager?.createComposite(file, editorsWithProviders)
  }

  override fun disposeComposite(composite: EditorComposite) {
    if (ClientId.isCurrentlyUnderLocalId) {
      super.disposeComposite(composite)
      return
    }
    // Guest composites are handed to removeComposite on the guest manager instead of the base
    // disposal path.
    getGuestFileEditorManager(ClientId.current)?.removeComposite(composite)
  }

  override fun closeFile(file: VirtualFile, window: EditorWindow, transferFocus: Boolean) {
    // A non-local caller of the window-based close has no window to close in, so the file stays
    // open and an error is logged with a masked message.
    if (ClientId.isCurrentlyUnderLocalId) super.closeFile(file, window, transferFocus) else logger.error(decodeString(458089650 + 32219, -458089650 - 20970, 122260080925743L.toInt()))
  }

  /**
   * closeAllCopies picks the scope: the current client only, or the local client plus every guest.
   */
  override fun closeFile(file: VirtualFile, moveFocus: Boolean, closeAllCopies: Boolean) {
    if (!closeAllCopies) {
      closeFileForCurrentClient(file, moveFocus)
    }
    else {
      closeFileForAllClients(file, moveFocus)
    }
  }

  private fun closeFileForCurrentClient(file: VirtualFile, moveFocus: Boolean) {
    // The guest manager receives false for its second argument here, while closeFileForAllClients
    // passes true.
    if (ClientId.isCurrentlyUnderLocalId) super.closeFile(file, moveFocus, false) else getGuestFileEditorManager(ClientId.current)?.closeFile(file, false)
  }

  private fun closeFileForAllClients(file: VirtualFile, moveFocus: Boolean) {
    /* first of all, close the file on the local client */
    ClientId.withClientId(ClientId.localId) {
      super.closeFile(file, moveFocus, true)
    }

    /* and after we closed editors on local side, close them on remote side too */
    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      guestEditorManager.closeFile(file, true)
    }
  }

  /**
   * Guests have no EditorWindow, so they always see null, and setCurrentWindow below ignores them.
   */
  override fun getCurrentWindow(): EditorWindow? = if (ClientId.isCurrentlyUnderLocalId) {
    super.getCurrentWindow()
  }
  else {
    null
  }

  override fun setCurrentWindow(window: EditorWindow?) {
    if (ClientId.isCurrentlyUnderLocalId) {
      super.setCurrentWindow(window)
    }
  }

  override fun getCurrentFile(): VirtualFile? {
    if (ClientId.isCurrentlyUnderLocalId) return super.getCurrentFile()
    // A guest's current file is its guest manager's selected file.
    return getGuestFileEditorManager(ClientId.current)?.selectedFile
  }

  override fun getSelectedEditor(): FileEditor? {
    if (ClientId.isCurrentlyUnderLocalId) return super.getSelectedEditor()
    return getGuestFileEditorManager(ClientId.current)?.selectedEditor
  }

  private fun getGuestFileEditorManager(clientId: ClientId = ClientId.current): GuestFileEditorManager? {
    // Callers check isCurrentlyUnderLocalId before this, so a local id arriving here is reported
    // through the logger.
    logger.assertTrue(!clientId.isLocal) {}
    // Returns null when the client has no session for this project, and callers then fall back to
    // null, false or empty results.
    return ClientSessionsManager.getProjectSession(project, clientId)?.getService(GuestFileEditorManager::class.java)
  }

  /**
   * Gathers the GuestFileEditorManager services used by the aggregate methods below, which do not
   * depend on the current client.
   */
  private fun getAllGuestFileEditorManagers(): List<GuestFileEditorManager> = project.getServices(GuestFileEditorManager::class.java, false)

  override fun isFileOpen(file: VirtualFile): Boolean {
    if (ClientId.isCurrentlyUnderLocalId) return super.isFileOpen(file)
    return getGuestFileEditorManager(ClientId.current)?.isFileOpen(file) ?: false
  }

  fun isFileOpenWithRemotes(file: VirtualFile): Boolean {
    // Calling super skips this class's routing, so this checks the local client's editors whatever
    // the current client is.
    if (super.isFileOpen(file)) {
      return true
    }

    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      if (guestEditorManager.isFileOpen(file)) {
        return true
      }
    }

    return false
  }

  override fun getOpenFiles(): Array<VirtualFile> {
    if (ClientId.isCurrentlyUnderLocalId) return super.getOpenFiles()
    return getGuestFileEditorManager(ClientId.current)?.getAllFiles()?.toTypedArray() ?: emptyArray()
  }

  fun getOpenFilesWithRemotes(): Array<VirtualFile> {
    val remoteOpenFiles = ArrayList<VirtualFile>()

    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      remoteOpenFiles.addAll(guestEditorManager.getAllFiles())
    }

    // Local files come first and guest files after; a file open on several clients appears once
    // for each.
    return super.getOpenFiles() + remoteOpenFiles.toTypedArray()
  }

  fun getSelectedEditorWithRemotes(): Array<FileEditor> {
    val selectedEditors = ArrayList<FileEditor>()

    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      // A guest with no selected editor contributes nothing.
      selectedEditors.add(guestEditorManager.selectedEditor ?: continue)
    }

    // The local selection comes first, followed by one entry for each guest that has a selection.
    return super.getSelectedEditors() + selectedEditors.toTypedArray()
  }

  fun getSelectedTextEditorWithRemotes(): Array<Editor> {
    val selectedEditors = getSelectedEditorWithRemotes()
    val selectedTextEditors = ArrayList<Editor>()

    for (selectedEditor in selectedEditors) {
      // Selected editors that are not TextEditor instances are skipped.
      selectedTextEditors.add((selectedEditor as? TextEditor)?.editor ?: continue)
    }

    return selectedTextEditors.toTypedArray()
  }

  override fun getSelectedFiles(): Array<VirtualFile> {
    if (ClientId.isCurrentlyUnderLocalId) return super.getSelectedFiles()
    return getGuestFileEditorManager(ClientId.current)?.selectedFiles?.toTypedArray() ?: emptyArray()
  }

  /**
   * Not routed by client: every caller gets the local editors for the file followed by each
   * guest's editors.
   */
  override fun getAllEditors(file: VirtualFile): Array<FileEditor> {
    val result: MutableList<FileEditor> = ArrayList()
    result.addAll(super.getAllEditors(file))

    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      result.addAll(guestEditorManager.getEditors(file))
    }

    return result.toTypedArray()
  }

  /**
   * Also unrouted: returns the local editors plus all guest editors, whoever the caller is.
   */
  override fun getAllEditors(): Array<FileEditor> {
    val result: MutableList<FileEditor> = ArrayList()
    result.addAll(super.getAllEditors())

    for (guestEditorManager in getAllGuestFileEditorManagers()) {
      result.addAll(guestEditorManager.getAllEditors())
    }

    return result.toTypedArray()
  }

  override fun setSelectedEditor(file: VirtualFile, fileEditorProviderId: String) {
    if (ClientId.isCurrentlyUnderLocalId) {
      super.setSelectedEditor(file, fileEditorProviderId)
      return
    }
    getGuestFileEditorManager(ClientId.current)?.setSelectedEditor(file, fileEditorProviderId)
  }

  override fun getSelectedTextEditor(lockfree: Boolean): Editor? {
    if (ClientId.isCurrentlyUnderLocalId) return super.getSelectedTextEditor(lockfree)
    // Goes through the overridden selectedEditor, which routes to the guest manager; lockfree only
    // affects the local path.
    return (selectedEditor as? TextEditor)?.editor
  }

  override fun getSelectedEditors(): Array<FileEditor> {
    if (ClientId.isCurrentlyUnderLocalId) return super.getSelectedEditors()
    // A missing session or a null selection list yields an empty array.
    return getGuestFileEditorManager(ClientId.current)?.selectedEditors?.toTypedArray() ?: emptyArray()
  }
}
