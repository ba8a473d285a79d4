/*
 * Keeps, for one guest session, the editor composites that guest has open on the backend and the
 * one it has selected, and reports opens, closes and selection changes on the project's
 * editor-manager message topics. openFile checks that the file is visible to the client and has
 * editor providers, then moves to the dispatch thread, where openFileOnEdt either reuses an open
 * composite or has registerComposite build editors, bind the file and composite to the backend
 * hosts and select it. closeFile and dispose both go through removeComposite, which also moves the
 * selection to the last remaining composite. Selection events are queued through notifyPublisher
 * and dropped if the selection has moved on by the time they run. The companion decodes cached
 * string-table entries for log and notification text, and links call sites on first use, caching
 * each result or linkage failure by cell index.
 */
package com.jetbrains.rdserver.fileEditors

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdModelBootstrap
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager
import com.jetbrains.rdserver.ui.BackendNotificationsHost
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReferenceArray

/**
 * Acts as the ClientFileEditorManager of one GuestProjectSession. All state lives in the
 * composites list and selectedComposite, and every lookup by file or editor is a linear scan of
 * that list in registration order.
 */
class GuestFileEditorManager(val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
    /**
     * Volatile because the deferred publisher callbacks in changeSelection and the selected*
     * getters read it outside the call that wrote it. It is written only by setSelectedComposite,
     * directly by dispose, and indirectly by removeComposite's reselection.
     */
    @Volatile
    internal var selectedComposite: EditorComposite? = null


    /**
     * Must run on the dispatch thread, which the assertion enforces. Returns null when the file
     * cannot be bound or no provider yields an editor. Otherwise the new composite is already in
     * the list, bound to the file id and selected. It does not publish fileOpened; openFileOnEdt
     * does that for the composite it gets back.
     */
    fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
        application.assertIsDispatchThread()

        // The file is bound first, so a file the virtual file system host refuses never reaches
        // editor creation. The returned id is the key under which the tab model stores the
        // composite below.
        val fileId = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, true, true)
            ?: return null

        // A failing provider is logged and skipped
        val editorsWithProviders = providers.mapNotNull { provider ->
            runCatching {
                // A provider that does not accept this project and file is dropped before any
                // model creator is consulted.
                if (!provider.accept(session.project, file)) {
                    return@runCatching null
                }

                // An editor is created only when some backend model creator extension accepts this
                // session, file and provider. With none, the provider is skipped even though it
                // accepted the file. Example: with providers A, B and C, where A rejects the file,
                // B has no matching creator and C passes, the result is a single editor from C.
                BackendFileEditorModelCreator.getEP().findFirstSafe { it.accept(session, file, provider) }
                    ?: return@runCatching null

                // The editor is instantiated only here. A throw from accept, the extension lookup
                // or createEditor lands in runCatching, and only that provider is skipped.
                FileEditorWithProvider(provider.createEditor(session.project, file), provider)
            }.getOrLogException(logger)
        }

        // With no usable editor there is no composite at all; the caller sees null, and
        // openFileOnEdt then returns an empty list.
        if (editorsWithProviders.isEmpty()) {
            return null
        }

        // The info line puts the file's presentable URL and the session's client id between two
        // decoded text pieces.
        logger.info(decodeString(2136309930 + 9167, 2136309930 + 5127, 108089283304527L.toInt()) + file.presentableUrl
            + decodeString(2136309930 + 9168, 2136309930 + 8946, 108089283304527L.toInt()) + session.clientId)
        // Added to the list before binding and selection, so lookups made from those calls already
        // find the new composite.
        val composite = createComposite(file, editorsWithProviders)
        composites.add(composite)

        val hostEditorModel = BackendFileEditorHost.getInstance(session)
        // Hands the composite to the session's tab model under the id from bindFile.
        // removeComposite later takes it back out of that model's composites map.
        hostEditorModel.bindComposite(fileId, composite)

        // Selecting it here fires a selectionChanged event from the previous selection to this
        // composite's selected editor.
        setSelectedComposite(composite)

        return composite
    }

    /**
     * Only builds the composite around the given editors and the project's shared
     * FileEditorManagerEx. It neither stores nor selects the composite; registerComposite does
     * both.
     */
    fun createComposite(file: VirtualFile, providers: List<FileEditorWithProvider>): EditorComposite {
        val editorManagerEx = FileEditorManagerEx.getInstanceEx(session.project)
        return BackendEditorComposite(file, providers, editorManagerEx)
    }

    /**
     * When several copies of the file are open, the first registered copy answers. Returns null
     * when the file is not open for this guest.
     */
    override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? {
        val composite = getComposite(file) ?: return null
        return composite.selectedWithProvider
    }


  /**
   * May be called off the dispatch thread. The checks and the provider lookup run on the calling
   * thread, and only the composite work moves to the dispatch thread. Every rejected case returns
   * an empty list instead of throwing.
   */
  override fun openFile(file: VirtualFile, forceCreate: Boolean): List<FileEditorWithProvider> {
    val key = 132769945104660L.toInt()
    logger.debug(decodeString(-378923370 - -12950, 378923370 - 10540, key) + file.canonicalPath)

    // A file the permission manager hides from this client is refused with a warning naming the
    // client and the file, before any provider lookup.
    if (!ClientPermissionManager.getInstance(session).isVisible(file)) {
      logger.warn(decodeString(-378923370 - -12957, -378923370 - -17710, key) + session.clientId +
                  decodeString(-378923370 - -12956, 378923370 - 18827, key) + file)
      return emptyList()
    }

    val project = session.project

    // toList copies the providers into a list that is then handed to the dispatch-thread task.
    val providers = FileEditorProviderManager.getInstance().getProviders(project, file).toList()
    // With no provider, the guest also gets a notification on its own side, not only a log line
    // here.
    if (providers.isEmpty()) {
      logger.info(decodeString(-378923370 - -12954, -378923370 - -15326, key) + file +
                  decodeString(-378923370 - -12961, -378923370 - -8843, key) + session.clientId +
                  decodeString(-378923370 - -12960, 378923370 - 20936, key))
      showUnableToOpenFileNotification(session, file)
      return emptyList()
    }

    var openEditorsAndProviders: List<FileEditorWithProvider> = emptyList()
    // invokeAndWait blocks the caller until the task finishes, so reading the captured variable
    // afterwards sees the task's result. The variable is needed because the lambda cannot return
    // its value through invokeAndWait.
    application.invokeAndWait {
      openEditorsAndProviders = openFileOnEdt(file, forceCreate, project, providers)
    }
    return openEditorsAndProviders
  }

  /**
   * Closes every open copy of the file for this guest. With no copy open it returns at once and
   * publishes neither event.
   */
  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    // The local list is a filtered snapshot that shadows the field, so removing composites while
    // looping over it does not disturb the loop.
    val composites = getAllComposites(file)
    if (composites.isEmpty()) return
    // When all copies are to be closed, the tab model is told through the first composite only.
    // The loop below removes every copy either way.
    if (closeAllCopies) {
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites[0])
    }

    val project = session.project
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)

    try {
      // beforeFileClosed is sent synchronously before any composite is removed, so listeners still
      // see the editors.
      val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
      publisher.beforeFileClosed(sharedFileEditorManager, file)

      for (composite in composites) {
        removeComposite(composite)
      }
    }
    finally {
      // fileClosed sits in finally, so it is queued even when a removal throws; notifyPublisher
      // decides when it runs.
      sharedFileEditorManager.notifyPublisher {
        // Skip the notification once the service lifetime has ended
        if (!serviceLifetime.isAlive) return@notifyPublisher
        val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        publisher.fileClosed(sharedFileEditorManager, file)
      }
    }
  }

  /**
   * True while at least one copy of the file is registered.
   */
  override fun isFileOpen(file: VirtualFile) = getComposite(file) != null


    /**
     * Copy-on-write, so iteration in dispose, getAllFiles and the lookups walks a fixed snapshot
     * while removeComposite edits the list. The order is registration order, which removeComposite
     * relies on to pick the next selection.
     */
    private val composites: CopyOnWriteArrayList<EditorComposite> = CopyOnWriteArrayList()

    /**
     * Passing null clears the selection. Passing the current composite does nothing, so no
     * duplicate event is sent.
     */
    fun setSelectedComposite(composite: EditorComposite?) {
        if (composite == selectedComposite) {
            return
        }
        // The first argument reads the old composite's selected editor and only then stores the
        // new composite. The field therefore already holds the new one when changeSelection's
        // deferred check runs. Example: switching from X showing e1 to Y showing e2 stores Y, then
        // calls changeSelection(e1, e2).
        changeSelection(
                selectedComposite?.selectedWithProvider.also { selectedComposite = composite },
                composite?.selectedWithProvider
        )
    }

    /**
     * Either side may be null, meaning nothing was selected before or nothing is selected after.
     * Equal old and new editors produce no event, which also covers switching between two
     * composites whose selected editors compare equal.
     */
    fun changeSelection(
            oldEditorWithProvider: FileEditorWithProvider?,
            newEditorWithProvider: FileEditorWithProvider?
    ) {
        if (oldEditorWithProvider == newEditorWithProvider) {
            return
        }
        // The event is built on the shared project FileEditorManagerEx, so listeners see the same
        // source as for other editor events.
        val editorManager = FileEditorManagerEx.getInstanceEx(session.project)
        editorManager.notifyPublisher {
            // Skip the event when the selection has moved on before the publisher ran
            if (selectedComposite?.selectedWithProvider != newEditorWithProvider) return@notifyPublisher
            editorManager.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                    .selectionChanged(FileEditorManagerEvent(editorManager, oldEditorWithProvider, newEditorWithProvider))
        }
    }

    /**
     * The LinkedHashSet drops repeated copies of the same file and keeps first-registration order.
     * Example: composites for a, b and a give [a, b].
     */
    override fun getAllFiles(): List<VirtualFile> {
        return composites.mapTo(LinkedHashSet()) { it.file }.toList()
    }

    /**
     * Unlike getAllFiles, this keeps duplicates: two copies of one file contribute both sets of
     * editors.
     */
    override fun getAllEditors(): List<FileEditor> {
        return composites.flatMap { it.allEditors }
    }

    /**
     * The notification goes to the guest's client through the session's notifications host, not to
     * the backend's own UI. It uses a decoded group id and message key, an empty title and the
     * file name as the message argument, at information level.
     */
    fun showUnableToOpenFileNotification(session: GuestProjectSession, file: VirtualFile) {
        val l = 41924603424970L
        BackendNotificationsHost.getInstance(session).notifyClient(
                Notification(
                        decodeString(1427614440 + (-25092).toChar().code, 1427614440 + 22799, l.toInt()),
                        "",
                        CodeWithMePluginBundle.message(decodeString(1427614440 + (-25089).toChar().code, 1427614440 + 27227, l.toInt()), file.name),
                        NotificationType.INFORMATION
                )
        )
    }

    /**
     * Runs when the service is disposed. It tears down every composite without sending selection
     * events.
     */
    override fun dispose() {
        val l = 44903783381682L
        logger.debug(decodeString(-99744270 - -(-17241).toChar().code, 99744270 - (-16107).toChar().code, l.toInt()))
        // Clearing the field directly, instead of through setSelectedComposite, sends no
        // selectionChanged event. It also makes removeComposite's selection check false for every
        // composite, so the loop never reselects.
        selectedComposite = null
        // Iterating the copy-on-write list walks a snapshot, so every composite present at the
        // start is removed even as removeComposite shrinks the list.
        for (composite in composites) {
            removeComposite(composite)
        }
    }

    /**
     * Returns the first composite registered for the file, or null.
     */
    fun getComposite(file: VirtualFile): EditorComposite? = composites.find { it.file == file }

    /**
     * Finds the composite whose editors include this editor. Returns null if the editor belongs to
     * no composite of this guest.
     */
    fun getComposite(editor: FileEditor): EditorComposite? = composites.find { editor in it.allEditors }

    /**
     * Every copy of the file in registration order; empty when the file is not open.
     */
    fun getAllComposites(file: VirtualFile): List<EditorComposite> = composites.filter { it.file == file }

    /**
     * Removes one composite from this manager and from the tab model, fixes the selection if
     * needed, and disposes the composite last.
     */
    fun removeComposite(composite: EditorComposite) {
        // Removing from the list before the selection check keeps lastOrNull from choosing the
        // composite being removed. Example: with [A, B, C] and C selected, removing C selects B;
        // with only A left, removing it selects null.
        composites.remove(composite)
        // A leaving guest's tab model is gone already
        session.getService(BackendFileEditorHost::class.java)?.composites?.values?.remove(composite)
        if (selectedComposite == composite) setSelectedComposite(composites.lastOrNull())
        // Disposal comes after reselection, so the selectionChanged event reads its old editor
        // from a composite that is not yet disposed.
        composite.dispose()
    }

    // An open file is selected again unless a new copy is asked for; a new one is told to the listeners
    private fun openFileOnEdt(file: VirtualFile, forceCreate: Boolean, project: Project, providers: List<FileEditorProvider>): List<FileEditorWithProvider> {
        // With forceCreate false and a copy already open, that first copy is selected and reused;
        // otherwise open stays null.
        val open = getComposite(file)?.takeIf { !forceCreate }?.also { setSelectedComposite(it) }
        // A new composite announces itself with fileOpenedSync, sent synchronously with all its
        // editors and providers. Reusing an open copy sends no open event.
        val composite = open ?: registerComposite(file, providers)?.also {
            val manager = FileEditorManagerEx.getInstanceEx(project)
            project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpenedSync(manager, file, it.allEditorsWithProviders)
        }
        // An empty list means registerComposite produced nothing, for example because no provider
        // yielded an editor.
        return composite?.allEditorsWithProviders ?: emptyList()
    }

    /**
     * Null when nothing is selected.
     */
    val selectedFile: VirtualFile?
        get() = selectedComposite?.file

    /**
     * The editor currently selected inside the selected composite, not simply the composite's
     * first editor.
     */
    val selectedEditor: FileEditor?
        get() = selectedComposite?.selectedWithProvider?.fileEditor

    /**
     * Holds zero or one file, since only one composite is selected at a time.
     */
    val selectedFiles: List<VirtualFile>
        get() = listOfNotNull(selectedFile)

    val selectedEditors: List<FileEditor>
        get() = listOfNotNull(selectedEditor)

    /**
     * Includes the editors of every copy of the file.
     */
    fun getEditors(file: VirtualFile): List<FileEditor> = getAllComposites(file).flatMap { it.allEditors }

    /**
     * Does nothing when the file is not open, or when no editor of its first copy has a provider
     * whose editorTypeId equals providerId.
     */
    fun setSelectedEditor(file: VirtualFile, providerId: String) {
        val composite = getComposite(file) ?: return
        val editor = composite.allEditorsWithProviders.find { it.provider.editorTypeId == providerId } ?: return
        // The task runs on the dispatch thread while the caller waits. It receives the currently
        // selected editor as the old side and the matched editor as the new one.
        application.invokeAndWait(ChangeSelectionTask(this, selectedComposite?.selectedWithProvider, editor, FileEditorManagerEx.getInstanceEx(session.project)))
    }

    /**
     * Holds the logger, the notification group id, the string tables with their decoders, the
     * lazily linked call sites and the instance accessors.
     */
    companion object {
        /**
         * companionCache has the same length as companionNames, so one slot indexes both.
         */
        private val companionNames = emptyArray<String>()
        private val companionCache = arrayOfNulls<String>(0)

        /**
         * The same pairing applies to decodeString: decodedStrings caches the result for each slot
         * of encodedStrings.
         */
        private val encodedStrings = emptyArray<String>()
        private val decodedStrings = arrayOfNulls<String>(0)

        /**
         * The slot is picked by mixing index with second and a fixed constant, keeping the low 16
         * bits. A slot outside the table yields an empty string. Otherwise the entry is decoded
         * once, and later calls return the cached interned string.
         */
        private fun decodeCompanionString(index: Int, first: Int, second: Int): String {
            val slot = (index xor second xor 0x6610) and 0xFFFF
            if (slot !in companionNames.indices) return ""
            if (companionCache[slot] == null) {
                // Works on a copy of the entry's characters, so the table itself stays as stored.
                val cs = companionNames[slot].toCharArray()
                // The first character's low byte selects a base value from the table below, which
                // lowers both starting keys.
                val base = when (cs[0].code and 0xFF) {
                    0 -> 195
                    1 -> 212
                    2 -> 204
                    3 -> 141
                    4 -> 107
                    5 -> 55
                    6 -> 102
                    7 -> 118
                    8 -> 117
                    9 -> 232
                    10 -> 114
                    11 -> 214
                    12 -> 213
                    13 -> 59
                    14 -> 189
                    15 -> 151
                    16 -> 194
                    17 -> 221
                    18 -> 8
                    19 -> 119
                    20 -> 15
                    21 -> 12
                    22 -> 101
                    23 -> 230
                    24 -> 171
                    25 -> 61
                    26 -> 233
                    27 -> 57
                    28 -> 47
                    29 -> 169
                    30 -> 28
                    31 -> 129
                    32 -> 63
                    33 -> 42
                    34 -> 46
                    35 -> 76
                    36 -> 104
                    37 -> 86
                    38 -> 3
                    39 -> 177
                    40 -> 23
                    41 -> 22
                    42 -> 244
                    43 -> 126
                    44 -> 67
                    45 -> 234
                    46 -> 241
                    47 -> 105
                    48 -> 182
                    49 -> 66
                    50 -> 190
                    51 -> 223
                    52 -> 82
                    53 -> 206
                    54 -> 132
                    55 -> 44
                    56 -> 183
                    57 -> 158
                    58 -> 26
                    59 -> 124
                    60 -> 242
                    61 -> 112
                    62 -> 94
                    63 -> 200
                    64 -> 252
                    65 -> 48
                    66 -> 38
                    67 -> 40
                    68 -> 243
                    69 -> 235
                    70 -> 18
                    71 -> 6
                    72 -> 217
                    73 -> 231
                    74 -> 134
                    75 -> 157
                    76 -> 98
                    77 -> 143
                    78 -> 146
                    79 -> 31
                    80 -> 225
                    81 -> 62
                    82 -> 205
                    83 -> 16
                    84 -> 166
                    85 -> 43
                    86 -> 128
                    87 -> 113
                    88 -> 224
                    89 -> 251
                    90 -> 179
                    91 -> 207
                    92 -> 163
                    93 -> 97
                    94 -> 72
                    95 -> 184
                    96 -> 80
                    97 -> 64
                    98 -> 93
                    99 -> 58
                    100 -> 160
                    101 -> 198
                    102 -> 20
                    103 -> 81
                    104 -> 181
                    105 -> 154
                    106 -> 187
                    107 -> 73
                    108 -> 238
                    109 -> 24
                    110 -> 170
                    111 -> 142
                    112 -> 186
                    113 -> 191
                    114 -> 254
                    115 -> 5
                    116 -> 135
                    117 -> 228
                    118 -> 92
                    119 -> 88
                    120 -> 87
                    121 -> 130
                    122 -> 122
                    123 -> 51
                    124 -> 229
                    125 -> 54
                    126 -> 106
                    127 -> 116
                    128 -> 138
                    129 -> 180
                    130 -> 111
                    131 -> 248
                    132 -> 39
                    133 -> 149
                    134 -> 249
                    135 -> 115
                    136 -> 140
                    137 -> 216
                    138 -> 53
                    139 -> 188
                    140 -> 239
                    141 -> 185
                    142 -> 139
                    143 -> 27
                    144 -> 164
                    145 -> 30
                    146 -> 17
                    147 -> 79
                    148 -> 178
                    149 -> 192
                    150 -> 215
                    151 -> 174
                    152 -> 90
                    153 -> 162
                    154 -> 100
                    155 -> 144
                    156 -> 95
                    157 -> 109
                    158 -> 255
                    159 -> 133
                    160 -> 210
                    161 -> 218
                    162 -> 161
                    163 -> 165
                    164 -> 173
                    165 -> 150
                    166 -> 211
                    167 -> 9
                    168 -> 247
                    169 -> 85
                    170 -> 226
                    171 -> 110
                    172 -> 74
                    173 -> 34
                    174 -> 65
                    175 -> 148
                    176 -> 71
                    177 -> 56
                    178 -> 99
                    179 -> 32
                    180 -> 89
                    181 -> 45
                    182 -> 29
                    183 -> 75
                    184 -> 209
                    185 -> 220
                    186 -> 1
                    187 -> 50
                    188 -> 145
                    189 -> 156
                    190 -> 176
                    191 -> 137
                    192 -> 197
                    193 -> 103
                    194 -> 136
                    195 -> 41
                    196 -> 246
                    197 -> 127
                    198 -> 147
                    199 -> 222
                    200 -> 208
                    201 -> 203
                    202 -> 19
                    203 -> 77
                    204 -> 91
                    205 -> 196
                    206 -> 121
                    207 -> 236
                    208 -> 219
                    209 -> 172
                    210 -> 202
                    211 -> 250
                    212 -> 14
                    213 -> 120
                    214 -> 83
                    215 -> 52
                    216 -> 13
                    217 -> 159
                    218 -> 10
                    219 -> 69
                    220 -> 11
                    221 -> 4
                    222 -> 199
                    223 -> 2
                    224 -> 152
                    225 -> 125
                    226 -> 84
                    227 -> 36
                    228 -> 35
                    229 -> 168
                    230 -> 68
                    231 -> 245
                    232 -> 7
                    233 -> 96
                    234 -> 25
                    235 -> 175
                    236 -> 131
                    237 -> 155
                    238 -> 153
                    239 -> 21
                    240 -> 33
                    241 -> 167
                    242 -> 193
                    243 -> 201
                    244 -> 108
                    245 -> 240
                    246 -> 37
                    247 -> 70
                    248 -> 60
                    249 -> 0
                    250 -> 123
                    251 -> 78
                    252 -> 49
                    253 -> 253
                    254 -> 237
                    else -> 227
                }
                // Both starting keys come from first xor second: lo from bits 0 to 7 and hi from
                // bits 8 to 15, each minus the base and wrapped into 0..255. Example: a low byte
                // of 20 with a base of 50 gives -30, which wraps to 226.
                var lo = ((first xor second) and 0xFF) - base
                if (lo < 0) lo += 256
                var hi = (((first xor second) and 0xFFFF) ushr 8) - base
                if (hi < 0) hi += 256
                var k = 0
                // Characters alternate between the two keys: even positions use lo and odd
                // positions use hi, starting with the first character itself.
                while (k < cs.size) {
                    if (k % 2 == 0) {
                        cs[k] = (cs[k].code xor lo).toChar()
                        // After each character, the key is shifted right 3 and left 5, mixed with
                        // the character just produced, and masked to a byte, so every output
                        // depends on the ones before it. Example: key 8 gives 1 or 256 = 257, xor
                        // 97 gives 352, and masking leaves 96.
                        lo = (((lo ushr 3) or (lo shl 5)) xor cs[k].code) and 0xFF
                    } else {
                        cs[k] = (cs[k].code xor hi).toChar()
                        hi = (((hi ushr 3) or (hi shl 5)) xor cs[k].code) and 0xFF
                    }
                    k += 1
                }
                // Interned, so each decoded text shares one instance with equal strings elsewhere.
                companionCache[slot] = String(cs).intern()
            }
            return companionCache[slot]!!
        }

        /**
         * Decoded once when the companion is initialized, and used as the group id of the
         * notification this class sends.
         */
        private val NOTIFICATION_GROUP_ID = decodeString(-1868569455, 1868574877, 115541341609145L.toInt())
        /**
         * One logger shared by all session instances.
         */
        val logger = Logger.getInstance(GuestFileEditorManager::class.java.name)


        // Decodes an entry of the encoded string table once and caches the interned result
        @JvmStatic
        private fun decodeString(id: Int, key: Int, salt: Int): String {
            // The slot is id xor salt xor a fixed constant, low 16 bits; a slot out of range gives
            // an empty string.
            val slot = (id xor salt xor 0x7837) and 0xffff
            if (slot !in encodedStrings.indices) return ""
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot].toCharArray()
                // The first character's low byte picks the shift that lowers both starting keys.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 54
                    1 -> 178
                    2 -> 124
                    3 -> 106
                    4 -> 28
                    5 -> 166
                    6 -> 225
                    7 -> 98
                    8 -> 202
                    9 -> 6
                    10 -> 64
                    11 -> 23
                    12 -> 211
                    13 -> 158
                    14 -> 252
                    15 -> 187
                    16 -> 82
                    17 -> 200
                    18 -> 146
                    19 -> 117
                    20 -> 214
                    21 -> 210
                    22 -> 121
                    23 -> 102
                    24 -> 231
                    25 -> 3
                    26 -> 18
                    27 -> 253
                    28 -> 103
                    29 -> 143
                    30 -> 230
                    31 -> 209
                    32 -> 31
                    33 -> 147
                    34 -> 61
                    35 -> 151
                    36 -> 139
                    37 -> 71
                    38 -> 105
                    39 -> 190
                    40 -> 183
                    41 -> 119
                    42 -> 100
                    43 -> 81
                    44 -> 240
                    45 -> 206
                    46 -> 201
                    47 -> 116
                    48 -> 162
                    49 -> 234
                    50 -> 165
                    51 -> 122
                    52 -> 141
                    53 -> 192
                    54 -> 32
                    55 -> 84
                    56 -> 109
                    57 -> 255
                    58 -> 218
                    59 -> 125
                    60 -> 224
                    61 -> 20
                    62 -> 59
                    63 -> 50
                    64 -> 95
                    65 -> 42
                    66 -> 40
                    67 -> 0
                    68 -> 223
                    69 -> 74
                    70 -> 30
                    71 -> 47
                    72 -> 199
                    73 -> 101
                    74 -> 221
                    75 -> 207
                    76 -> 97
                    77 -> 58
                    78 -> 51
                    79 -> 127
                    80 -> 25
                    81 -> 66
                    82 -> 12
                    83 -> 22
                    84 -> 108
                    85 -> 26
                    86 -> 85
                    87 -> 76
                    88 -> 244
                    89 -> 208
                    90 -> 27
                    91 -> 36
                    92 -> 145
                    93 -> 14
                    94 -> 229
                    95 -> 75
                    96 -> 138
                    97 -> 114
                    98 -> 182
                    99 -> 160
                    100 -> 56
                    101 -> 171
                    102 -> 57
                    103 -> 136
                    104 -> 226
                    105 -> 246
                    106 -> 1
                    107 -> 175
                    108 -> 173
                    109 -> 196
                    110 -> 13
                    111 -> 198
                    112 -> 126
                    113 -> 228
                    114 -> 79
                    115 -> 135
                    116 -> 185
                    117 -> 197
                    118 -> 118
                    119 -> 4
                    120 -> 239
                    121 -> 148
                    122 -> 7
                    123 -> 92
                    124 -> 140
                    125 -> 110
                    126 -> 134
                    127 -> 154
                    128 -> 29
                    129 -> 133
                    130 -> 46
                    131 -> 128
                    132 -> 245
                    133 -> 186
                    134 -> 144
                    135 -> 204
                    136 -> 96
                    137 -> 215
                    138 -> 70
                    139 -> 94
                    140 -> 93
                    141 -> 63
                    142 -> 78
                    143 -> 60
                    144 -> 52
                    145 -> 232
                    146 -> 193
                    147 -> 142
                    148 -> 238
                    149 -> 176
                    150 -> 69
                    151 -> 44
                    152 -> 39
                    153 -> 137
                    154 -> 130
                    155 -> 235
                    156 -> 115
                    157 -> 34
                    158 -> 80
                    159 -> 242
                    160 -> 236
                    161 -> 33
                    162 -> 24
                    163 -> 89
                    164 -> 87
                    165 -> 113
                    166 -> 17
                    167 -> 43
                    168 -> 129
                    169 -> 104
                    170 -> 254
                    171 -> 15
                    172 -> 90
                    173 -> 73
                    174 -> 203
                    175 -> 241
                    176 -> 153
                    177 -> 157
                    178 -> 9
                    179 -> 249
                    180 -> 248
                    181 -> 132
                    182 -> 5
                    183 -> 88
                    184 -> 220
                    185 -> 10
                    186 -> 111
                    187 -> 168
                    188 -> 213
                    189 -> 156
                    190 -> 247
                    191 -> 216
                    192 -> 191
                    193 -> 237
                    194 -> 8
                    195 -> 194
                    196 -> 222
                    197 -> 161
                    198 -> 107
                    199 -> 181
                    200 -> 169
                    201 -> 250
                    202 -> 67
                    203 -> 174
                    204 -> 83
                    205 -> 11
                    206 -> 167
                    207 -> 172
                    208 -> 123
                    209 -> 49
                    210 -> 99
                    211 -> 62
                    212 -> 150
                    213 -> 2
                    214 -> 233
                    215 -> 243
                    216 -> 86
                    217 -> 55
                    218 -> 152
                    219 -> 72
                    220 -> 38
                    221 -> 217
                    222 -> 41
                    223 -> 48
                    224 -> 120
                    225 -> 131
                    226 -> 251
                    227 -> 159
                    228 -> 16
                    229 -> 212
                    230 -> 179
                    231 -> 149
                    232 -> 177
                    233 -> 37
                    234 -> 188
                    235 -> 21
                    236 -> 227
                    237 -> 68
                    238 -> 189
                    239 -> 195
                    240 -> 35
                    241 -> 45
                    242 -> 112
                    243 -> 164
                    244 -> 163
                    245 -> 219
                    246 -> 155
                    247 -> 19
                    248 -> 180
                    249 -> 91
                    250 -> 65
                    251 -> 205
                    252 -> 170
                    253 -> 77
                    254 -> 184
                    else -> 53
                }
                // Uses the same scheme as decodeCompanionString, but the starting keys come from
                // key xor salt: evenKey from the low byte and oddKey from the next byte.
                val mixed = key xor salt
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Each position uses the key for its parity. That key is then shifted, mixed with
                // the produced character and masked to a byte before the next position of the same
                // parity.
                for (pos in chars.indices) {
                    val c = chars[pos]
                    if (pos % 2 == 0) {
                        chars[pos] = (c.code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
                    } else {
                        chars[pos] = (c.code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
                    }
                }
                // Cached in the slot, so each entry is decoded only once.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * Because T is erased, the cast checks nothing at run time, so any throwable, checked ones
         * included, leaves here undeclared. The RuntimeException return type lets a caller write
         * throw rethrow(e).
         */
        @Suppress("UNCHECKED_CAST")
        @JvmStatic
        private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
            throw thrown as T
        }

        /**
         * Uses cell 8 of CallSiteLinkage.cells. On first use it asks the bootstrap handle for a
         * call site of type (Object, long, long) returning void. A LinkageError from linking is
         * stored in the cell instead, so every later call rethrows it from get without linking
         * again.
         */
        @JvmStatic
        private fun invokeVoidSite8(value: Any?, first: Long, second: Long) {
            var linked = CallSiteLinkage.cells.get(8)
            if (linked == null) {
                linked = try {
                    // keep only fills an empty cell, so when two threads link at once, both
                    // continue with whichever result was stored first.
                    CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", voidSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(8, null, error)
                }
            }
            try {
                // the target returns void, so invoke is used to drop the return value
                (linked.get() as CallSite).target.invoke(value, first, second)
            } catch (thrown: Throwable) {
                // Any throwable from the target, and the stored linkage error, leave through pass
                // without being wrapped.
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 9 holds the bootstrap handle itself, shared by every call site below; each site
         * calls this first when it links.
         */
        @JvmStatic
        private fun bootstrapHandle(): MethodHandle {
            var linked = CallSiteLinkage.cells.get(9)
            if (linked == null) {
                linked = try {
                    // The bootstrap is found as a static method of RdModelBootstrap with the
                    // standard bootstrap signature. A reflective failure is converted to the
                    // matching LinkageError by failure before it is cached.
                    CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(RdModelBootstrap::class.java, "a", bootstrapType()), null)
                } catch (error: ReflectiveOperationException) {
                    CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error))
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(9, null, error)
                }
            }
            // Once the lookup has failed, this throws the cached error on every call.
            return linked.get() as MethodHandle
        }

        /**
         * The bootstrap signature takes a Lookup, a name String and a MethodType, and returns a
         * CallSite.
         */
        @JvmStatic
        private fun bootstrapType(): MethodType {
            val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
            return MethodType.methodType(CallSite::class.java, parameters)
        }

        /**
         * (Object, long, long) returning void, the type the site in cell 8 must have.
         */
        @JvmStatic
        private fun voidSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(java.lang.Void.TYPE, parameters)
        }

        /**
         * Cell 10, type (long, long) returning an int array. invokeExact needs the call's argument
         * and result types to equal the linked type exactly; the two long parameters and the cast
         * to IntArray give that shape.
         */
        @JvmStatic
        private fun invokeIntArraySite10(first: Long, second: Long): IntArray {
            var linked = CallSiteLinkage.cells.get(10)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(10, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * (long, long) returning an int array, the type used by every int array site here.
         */
        @JvmStatic
        private fun intArraySiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(IntArray::class.java, parameters)
        }

        /**
         * Cell 11, type (Object, long, long) returning Throwable. It returns the Throwable the
         * target yields instead of throwing it.
         */
        @JvmStatic
        private fun invokeThrowableSite11(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(11)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(11, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * (Object, long, long) returning Throwable, shared by every Throwable site.
         */
        @JvmStatic
        private fun throwableSiteType(): MethodType {
            val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
            return MethodType.methodType(Throwable::class.java, parameters)
        }

        /**
         * Cell 12; same link-on-first-use and call path as cell 11.
         */
        @JvmStatic
        private fun invokeThrowableSite12(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(12)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(12, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 13, Throwable site type; the first linking attempt decides whether this cell holds
         * a site or an error for good.
         */
        @JvmStatic
        private fun invokeThrowableSite13(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(13)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(13, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 14, Throwable site type.
         */
        @JvmStatic
        private fun invokeThrowableSite14(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(14)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(14, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 15, Throwable site type.
         */
        @JvmStatic
        private fun invokeThrowableSite15(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(15)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(15, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 16, int array site type; same steps as cell 10.
         */
        @JvmStatic
        private fun invokeIntArraySite16(first: Long, second: Long): IntArray {
            var linked = CallSiteLinkage.cells.get(16)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(16, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 17, Throwable site type.
         */
        @JvmStatic
        private fun invokeThrowableSite17(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(17)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(17, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }

        /**
         * Cell 18, Throwable site type; this is the last helper whose cell index equals the number
         * in its name.
         */
        @JvmStatic
        private fun invokeThrowableSite18(value: Any?, first: Long, second: Long): Throwable {
            var linked = CallSiteLinkage.cells.get(18)
            if (linked == null) {
                linked = try {
                    CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
                } catch (error: LinkageError) {
                    CallSiteLinkage.keep(18, null, error)
                }
            }
            try {
                return (linked.get() as CallSite).target.invokeExact(value, first, second) as Throwable
            } catch (thrown: Throwable) {
                throw CallSiteLinkage.pass(thrown)
            }
        }


    // Private helpers that link a call site on first use, cache it by index and invoke it,
    // returning either an int array or a Throwable.

    /**
     * Links slot 19 with intArraySiteType on first use. It then calls the site with two longs
     * and returns the IntArray it yields.
     */
    @JvmStatic
    private fun linkIntArray16(methodReference: Long, arrayHandle: Long): IntArray {
      // The cell index, 19, is three more than the number in the method name. Every helper from
      // here to the end keeps that offset, up to intArraySite81 in cell 84.
      var linked = CallSiteLinkage.cells.get(19)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          // BootstrapMethodError from site is itself a LinkageError, so a wrong site kind or type
          // also ends up cached here.
          CallSiteLinkage.keep(19, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Same steps as linkIntArray16 for slot 20, but linked with throwableSiteType and called as
     * (Object, long, long) returning Throwable.
     */
    @JvmStatic
    private fun linkThrowable17(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(20)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          // A failed link stays in cell 20, so later calls rethrow the same error instead of
          // linking again.
          CallSiteLinkage.keep(20, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 21, Throwable site type, with the same steps as linkThrowable17.
     */
    @JvmStatic
    private fun linkThrowable18(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(21)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(21, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 22, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable19(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(22)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(22, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 23, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable20(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(23)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(23, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 24, int array site type, with the same steps as linkIntArray16.
     */
    @JvmStatic
    private fun linkIntArray21(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(24)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(24, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 25, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable22(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(25)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(25, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 26, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable23(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(26)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(26, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 27, int array site type.
     */
    @JvmStatic
    private fun linkIntArray24(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(27)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(27, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 28, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable25(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(28)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(28, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 29, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable26(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(29)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(29, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 30, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable27(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(30)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(30, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 31, int array site type.
     */
    @JvmStatic
    private fun linkIntArray28(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(31)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(31, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 32, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable29(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(32)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(32, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 33, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable30(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(33)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(33, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 34, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable31(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(34)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(34, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 35, int array site type.
     */
    @JvmStatic
    private fun linkIntArray32(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(35)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(35, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 36, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable33(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(36)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(36, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 37, int array site type.
     */
    @JvmStatic
    private fun linkIntArray34(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(37)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(37, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 38, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable35(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(38)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(38, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 39, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable36(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(39)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(39, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 40, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable37(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(40)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(40, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 41, int array site type.
     */
    @JvmStatic
    private fun linkIntArray38(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(41)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(41, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 42, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable39(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(42)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(42, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 43, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable40(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(43)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(43, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 44, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable41(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(44)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(44, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 45, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable42(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(45)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(45, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 46, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable43(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(46)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(46, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 47, int array site type.
     */
    @JvmStatic
    private fun linkIntArray44(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(47)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(47, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 48, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable45(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(48)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(48, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 49, int array site type.
     */
    @JvmStatic
    private fun linkIntArray46(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(49)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(49, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 50, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable47(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(50)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(50, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 51, int array site type.
     */
    @JvmStatic
    private fun linkIntArray48(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(51)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(51, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 52, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable49(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(52)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(52, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 53, Throwable site type.
     */
    @JvmStatic
    private fun linkThrowable50(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(53)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(53, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 54, int array site type.
     */
    @JvmStatic
    private fun linkIntArray51(methodReference: Long, arrayHandle: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(54)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(54, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 55, Throwable site type; the last helper that passes the same name string as cells 8 to
     * 54.
     */
    @JvmStatic
    private fun linkThrowable52(methodReference: Any, arrayHandle: Long, returnPointer: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(55)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u00fc", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(55, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(methodReference, arrayHandle, returnPointer) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }


    /**
     * Assigned in the init block below, which gives strings and stringCache length zero.
     */
    private val strings: Array<String?>
    private val stringCache: Array<String?>

    /**
     * Assigned in the init block from the decoded packed segments, with a cache of matching
     * length.
     */
    private val companionStrings: Array<String?>
    private val companionStringCache: Array<String?>

    init {
      // Room for four decoded segments across both packed texts together; the fixed size caps the
      // total count.
      val decoded = arrayOfNulls<String>(4)
      var count = 0
      // Each packed text holds length-prefixed segments; the first segment is 7 characters long.
      for ((packed, key) in arrayOf("" to 98, "" to 47)) {
        var length = 7
        var start = 0
        // An empty packed text is skipped and contributes no segment.
        if (packed.isEmpty()) continue
        while (true) {
          // Takes the next segment of the current length, beginning at start.
          val chars = packed.substring(start, start + length).toCharArray()
          var j = 0
          do {
            // The mask cycles through seven values by position within the segment, and each mask
            // is combined with the text's key before the xor.
            val mask = when (j % 7) {
              0 -> 12
              1 -> 15
              2 -> 57
              3 -> 81
              4 -> 58
              5 -> 20
              else -> 73
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          } while (j < chars.size)
          // Segments fill decoded in order across both texts, interned.
          decoded[count++] = String(chars).intern()
          start += length
          // Reaching the end of the text ends its loop. Otherwise the character at start is not
          // text but the next segment's length. Example: an 11-character text holds 7 characters,
          // a length character of 3, then 3 more, so start reaches 11 and the loop stops.
          if (start >= packed.length) {
            break
          }
          length = packed[start].code
          start++
        }
      }
      // The decoded segments become companionStrings, with a cache array of the same length four.
      companionStrings = decoded
      companionStringCache = arrayOfNulls(4)
      strings = arrayOfNulls(0)
      stringCache = arrayOfNulls(0)
    }

    // Each call site is linked on first use and cached in CallSiteLinkage.cells; a failed link is cached as well.
    @JvmStatic
    private fun throwableSite53(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(56)
      if (linked == null) {
        linked = try {
          // Sites from cell 56 onward pass a different name string to the bootstrap than the
          // helpers before them.
          CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(56, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 57, int array site type.
     */
    @JvmStatic
    private fun intArraySite54(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(57)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(57, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 58, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite55(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(58)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(58, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(58, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 59, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite56(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(59)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(59, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(59, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 60, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite57(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(60)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(60, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(60, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 61, int array site type.
     */
    @JvmStatic
    private fun intArraySite58(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(61)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(61, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(61, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 62, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite59(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(62)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(62, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(62, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 63, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite60(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(63)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(63, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(63, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 64, int array site type.
     */
    @JvmStatic
    private fun intArraySite61(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(64)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(64, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(64, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 65, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite62(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(65)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(65, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(65, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 66, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite63(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(66)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(66, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(66, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 67, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite64(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(67)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(67, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(67, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 68, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite65(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(68)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(68, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(68, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 69, int array site type.
     */
    @JvmStatic
    private fun intArraySite66(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(69)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(69, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(69, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 70, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite67(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(70)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(70, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(70, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 71, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite68(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(71)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(71, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(71, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 72, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite69(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(72)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(72, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(72, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 73, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite70(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(73)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(73, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(73, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 74, int array site type.
     */
    @JvmStatic
    private fun intArraySite71(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(74)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(74, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(74, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 75, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite72(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(75)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(75, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(75, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 76, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite73(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(76)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(76, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(76, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 77, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite74(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(77)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(77, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(77, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 78, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite75(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(78)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(78, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(78, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 79, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite76(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(79)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(79, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(79, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 80, int array site type.
     */
    @JvmStatic
    private fun intArraySite77(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(80)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(80, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(80, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 81, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite78(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(81)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(81, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(81, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 82, int array site type.
     */
    @JvmStatic
    private fun intArraySite79(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(82)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(82, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(82, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 83, Throwable site type.
     */
    @JvmStatic
    private fun throwableSite80(argument: Any?, first: Long, second: Long): Throwable {
      var linked = CallSiteLinkage.cells.get(83)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(83, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", throwableSiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(83, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(argument, first, second) as Throwable
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

    /**
     * Cell 84, int array site type; 84 is the highest index the 85-cell array holds.
     */
    @JvmStatic
    private fun intArraySite81(first: Long, second: Long): IntArray {
      var linked = CallSiteLinkage.cells.get(84)
      if (linked == null) {
        linked = try {
          CallSiteLinkage.keep(84, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intArraySiteType()), null)
        } catch (error: LinkageError) {
          CallSiteLinkage.keep(84, null, error)
        }
      }
      try {
        return (linked.get() as CallSite).target.invokeExact(first, second) as IntArray
      } catch (thrown: Throwable) {
        throw CallSiteLinkage.pass(thrown)
      }
    }

        /**
         * The result is forced with !!, so a session without this service registered throws
         * NullPointerException here.
         */
        fun getInstance(session: GuestProjectSession): GuestFileEditorManager {
            return session.getService(GuestFileEditorManager::class.java)!!
        }

        /**
         * Asks the project for every registered service of this class, passing false to the
         * platform call.
         */
        fun getAllInstances(project: Project): List<GuestFileEditorManager> {
            return project.getServices(GuestFileEditorManager::class.java, false)
        }
    }

    /**
     * An immutable cell entry holding either a linked value or the LinkageError that linking
     * raised. Only keep creates entries, through the private constructor.
     */
    @Suppress("unused")
    private class CallSiteLinkage private constructor(val value: Any?, val error: LinkageError?) {
        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way without a new attempt.
         */
        fun get(): Any? {
            if (error != null) throw error
            return value
        }

        companion object {
            /**
             * 85 cells, indexed by the numbers the helpers above use. A null cell means that index
             * has not been linked yet.
             */
            val cells = AtomicReferenceArray<CallSiteLinkage?>(85)

            /**
             * compareAndSet writes only into an empty cell, so the first stored result wins and
             * later ones are discarded. Reading the cell back hands that winner to every caller.
             */
            fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
                cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
                return cells.get(cell)!!
            }

            /**
             * Runs the bootstrap with the lookup, name and type. It then requires a CallSite whose
             * target type equals the requested type, arguments[2].
             */
            fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    val made = bootstrap.invokeWithArguments(*arguments)
                    // A wrong result kind or type is thrown inside the try, so it comes out
                    // wrapped in BootstrapMethodError, which callers catch as a LinkageError and
                    // cache.
                    if (made !is CallSite) throw ClassCastException()
                    if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
                    made
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Returns the bootstrap's result as a plain value. The bootstrap must take at least
             * two parameters, the first a Lookup, and the result passes through an identity handle
             * for the class in arguments[2], which converts it to that type.
             */
            fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
                return try {
                    // A bootstrap of the wrong shape raises BootstrapMethodError here, and the
                    // catch for Error rethrows it unchanged.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
                        throw BootstrapMethodError()
                    }
                    // A result that cannot be converted to the requested class fails inside the
                    // identity call and leaves wrapped in BootstrapMethodError.
                    MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
                } catch (error: Error) {
                    throw error
                } catch (thrown: Throwable) {
                    throw BootstrapMethodError(thrown)
                }
            }

            /**
             * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as
             * is; IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
             * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
             * becomes IncompatibleClassChangeError, all keeping the message.
             */
            fun failure(thrown: ReflectiveOperationException): LinkageError {
                val cause = thrown.cause
                if (cause is LinkageError) return cause
                var error: LinkageError = IncompatibleClassChangeError(thrown.message)
                if (thrown is IllegalAccessException) error = IllegalAccessError(thrown.message)
                if (thrown is NoSuchMethodException) error = NoSuchMethodError(thrown.message)
                if (thrown is NoSuchFieldException) error = NoSuchFieldError(thrown.message)
                // The new error's cause is the original cause or, when there is none, the
                // exception itself. Example: a NoSuchMethodException without a cause becomes a
                // NoSuchMethodError caused by that exception.
                error.initCause(if (cause == null) thrown else cause)
                return error
            }

            /**
             * Any throwable, checked ones included, is thrown without being declared. The
             * RuntimeException return type lets callers write throw pass(e) so the compiler sees
             * the path end.
             */
            fun pass(thrown: Throwable): RuntimeException = throw thrown
        }

    }
}
