package com.jetbrains.rdserver.fileEditors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.TextEditorProvider
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession

// Makes the guest's model of the host's editors of one kind
interface BackendFileEditorModelCreator {
    /**
     * True when this creator handles the given provider's editors for this guest and file.
     */
    fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider): Boolean

    companion object {
        /**
         * Implementations are registered under this extension point id.
         */
        private val EP_NAME = ExtensionPointName<BackendFileEditorModelCreator>("com.jetbrains.rdserver.fileEditorModelCreator")

        fun getEP() = EP_NAME
    }
}

// Text editors become the guest's text controls
class TextEditorModelCreator : BackendFileEditorModelCreator {
    /**
     * Only the provider's kind decides; the session and file are ignored.
     */
    override fun accept(session: GuestProjectSession, file: VirtualFile, provider: FileEditorProvider) = provider is TextEditorProvider
}
