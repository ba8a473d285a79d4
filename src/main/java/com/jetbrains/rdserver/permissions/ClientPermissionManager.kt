package com.jetbrains.rdserver.permissions

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl

// What one guest may do: it sees no file under a folder the host hides from guests
class ClientPermissionManager private constructor(private val session: GuestProjectSession) {
    fun isVisible(file: VirtualFile): Boolean {
        // Read on each call, so changes to the hidden set apply at once.
        val hidden = session.project.getService(PermissionManagerImpl::class.java).hiddenFromGuests
        // Checks the file and each ancestor, so hiding a folder hides everything beneath it.
        return generateSequence(file) { it.parent }.none { it in hidden }
    }

    companion object {
        /**
         * A new instance on each call; it holds no state beyond the session.
         */
        fun getInstance(session: GuestProjectSession) = ClientPermissionManager(session)
    }
}
