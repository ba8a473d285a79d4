/*
 * Keeps a guest's clipboard text and a version number that changes with each applied change,
 * through a service looked up per guest.
 */
package com.jetbrains.rdserver.clipboard

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.ide.model.RdClipboardChange
import com.jetbrains.rdserver.core.GuestAppSession

// A guest's clipboard; each change makes a new version
class GuestCopyPasteManager(private val session: GuestAppSession) {
    @Volatile
    var contents: String? = null
        private set

    @Volatile
    var version = 0
        private set

    fun applyChange(change: RdClipboardChange) {
        contents = change.text
        // The version starts at 0 and each change raises it by one, even when the text is the
        // same.
        version++
    }

    companion object {
        fun getInstance(session: GuestAppSession): GuestCopyPasteManager =
            ClientId.withClientId(session.clientId) { ApplicationManager.getApplication().getService(GuestCopyPasteManager::class.java) }
    }
}
