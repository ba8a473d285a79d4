package com.jetbrains.rdserver.fileEditors

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.ui.BackendNotificationsHost
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList

class GuestFileEditorManager(val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
    /**
     * Reads and iteration need no lock; each iteration walks a snapshot of the list.
     */
    private val composites: CopyOnWriteArrayList<EditorComposite> = CopyOnWriteArrayList()

    /**
     * Volatile so the deferred publisher block sees the latest selection.
     */
    @Volatile
    private var selectedComposite: EditorComposite? = null

    fun setSelectedComposite(composite: EditorComposite?) {
        if (composite == selectedComposite) {
            return
        }
        changeSelection(
                selectedComposite?.selectedWithProvider,
                if (composite == null) null else composite.selectedWithProvider
        )
    }

    fun changeSelection(
            oldEditorWithProvider: FileEditorWithProvider?,
            newEditorWithProvider: FileEditorWithProvider?
    ) {
        // Equal editors, including both null, publish no event.
        if (oldEditorWithProvider == newEditorWithProvider) {
            return
        }
        val ed = FileEditorManagerEx.getInstanceEx(session.project)
        // The check runs inside the deferred block so it compares against the selection current at
        // publish time, not at call time.
        ed.notifyPublisher {
            // Skip the event when the selection has moved on before the publisher ran
            if (selectedComposite?.selectedWithProvider != newEditorWithProvider) return@notifyPublisher
            ed.project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
                    .selectionChanged(FileEditorManagerEvent(ed, oldEditorWithProvider, newEditorWithProvider))
        }
    }

    override fun getAllFiles(): List<VirtualFile> {
        // A LinkedHashSet drops files shown by several composites while keeping first-seen order.
        return composites.mapTo(LinkedHashSet()) { obj: EditorComposite -> obj.file }.toList()
    }

    override fun getAllEditors(): List<FileEditor> {
        return composites.flatMap { c: EditorComposite -> c.allEditors }
    }

    fun showUnableToOpenFileNotification(session: GuestProjectSession, file: VirtualFile) {
        val l = 41924603424970L
        BackendNotificationsHost.getInstance(session).notifyClient(
                Notification(
                        decryptString(1427614440 + (-25092).toChar().code, 1427614440 + 22799, l.toInt()),
                        "",
                        CodeWithMePluginBundle.message(decryptString(1427614440 + (-25089).toChar().code, 1427614440 + 27227, l.toInt()), file.name),
                        NotificationType.INFORMATION
                )
        )
    }

    override fun dispose() {
        val l = 44903783381682L
        logger.debug(decryptString(-99744270 - -(-17241).toChar().code, 99744270 - (-16107).toChar().code, l.toInt()))
        // Cleared first, so any pending selection event for a non-null editor fails its check and
        // is dropped.
        selectedComposite = null
        // The loop walks a snapshot, so removals during iteration don't disturb it.
        for (composite in composites) {
            removeComposite(composite)
        }
    }

    companion object {
        val logger = Logger.getInstance(GuestFileEditorManager::class.java.name)
    }
}
