package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.vfs.BackendVirtualFileSystemHost
import java.util.concurrent.CopyOnWriteArrayList

class GuestFileEditorManager(val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {

    private val composites = CopyOnWriteArrayList<EditorComposite>()

    @Volatile
    internal var selectedComposite: EditorComposite? = null

    companion object {
        private val logger = Logger.getInstance(GuestFileEditorManager::class.java)
        private val NOTIFICATION_GROUP_ID = decryptString(-1868569455, 1868574877, 115541341609145L.toInt())
    }

    fun registerComposite(file: VirtualFile, providers: List<FileEditorProvider>): EditorComposite? {
        application.assertIsDispatchThread()

        val fileId = BackendVirtualFileSystemHost.getInstance(session).bindFile(file, true, true)
            ?: return null

        // A failing provider is logged and skipped
        val editorsWithProviders = providers.mapNotNull { provider ->
            runCatching {
                if (!provider.accept(session.project, file)) {
                    return@runCatching null
                }

                BackendFileEditorModelCreator.getEP().findFirstSafe { it.accept(session, file, provider) }
                    ?: return@runCatching null

                FileEditorWithProvider(provider.createEditor(session.project, file), provider)
            }.getOrLogException(logger)
        }

        if (editorsWithProviders.isEmpty()) {
            return null
        }

        logger.info(decryptString(2136309930 + 9167, 2136309930 + 5127, 108089283304527L.toInt()) + file.presentableUrl
            + decryptString(2136309930 + 9168, 2136309930 + 8946, 108089283304527L.toInt()) + session.clientId)
        val composite = createComposite(file, editorsWithProviders)
        composites.add(composite)

        val hostEditorModel = BackendFileEditorHost.getInstance(session)
        hostEditorModel.bindComposite(fileId, composite)

        setSelectedComposite(composite)

        return composite
    }

    fun createComposite(file: VirtualFile, providers: List<FileEditorWithProvider>): EditorComposite {
        val editorManagerEx = FileEditorManagerEx.getInstanceEx(session.project)
        return BackendEditorComposite(file, providers, editorManagerEx)
    }

    override fun getSelectedEditorWithProvider(file: VirtualFile): FileEditorWithProvider? {
        val composite = getComposite(file) ?: return null
        return composite.selectedWithProvider
    }

}
