package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.ex.FileEditorProviderManager
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class GuestFileEditorManager(private val session: GuestProjectSession) : LifetimedService(), ClientFileEditorManager {
  override fun openFile(file: VirtualFile, forceCreate: Boolean): List<FileEditorWithProvider> {
    val key = 132769945104660L.toInt()
    logger.debug(decodeString(-378923370 - -12950, 378923370 - 10540, key) + file.canonicalPath)

    if (!ClientPermissionManager.getInstance(session).isVisible(file)) {
      logger.warn(decodeString(-378923370 - -12957, -378923370 - -17710, key) + session.clientId +
                  decodeString(-378923370 - -12956, 378923370 - 18827, key) + file)
      return emptyList()
    }

    val project = session.project

    val providers = FileEditorProviderManager.getInstance().getProviders(project, file).toList()
    if (providers.isEmpty()) {
      logger.info(decodeString(-378923370 - -12954, -378923370 - -15326, key) + file +
                  decodeString(-378923370 - -12961, -378923370 - -8843, key) + session.clientId +
                  decodeString(-378923370 - -12960, 378923370 - 20936, key))
      showUnableToOpenFileNotification(session, file)
      return emptyList()
    }

    var openEditorsAndProviders: List<FileEditorWithProvider> = emptyList()
    application.invokeAndWait {
      openEditorsAndProviders = openFileOnEdt(file, forceCreate, project, providers)
    }
    return openEditorsAndProviders
  }

  override fun closeFile(file: VirtualFile, closeAllCopies: Boolean) {
    val composites = getAllComposites(file)
    if (composites.isEmpty()) return
    if (closeAllCopies) {
      BackendFileEditorHost.getInstance(session).closeFileWithCopies(composites[0])
    }

    val project = session.project
    val sharedFileEditorManager = FileEditorManagerEx.getInstanceEx(project)

    try {
      val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.Before.FILE_EDITOR_MANAGER)
      publisher.beforeFileClosed(sharedFileEditorManager, file)

      for (composite in composites) {
        removeComposite(composite)
      }
    }
    finally {
      sharedFileEditorManager.notifyPublisher {
        // Skip the notification once the service lifetime has ended
        if (!serviceLifetime.isAlive) return@notifyPublisher
        val publisher = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)
        publisher.fileClosed(sharedFileEditorManager, file)
      }
    }
  }

  override fun isFileOpen(file: VirtualFile) = getComposite(file) != null

  companion object {
    private val logger = logger<GuestFileEditorManager>()
  }
}
