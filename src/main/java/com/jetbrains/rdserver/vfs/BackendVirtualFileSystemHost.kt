/*
 * Gives each VirtualFile an integer id that stays the same within one service instance: the first
 * bind of a file takes the next counter value, starting at 1, and later binds return that id.
 */
package com.jetbrains.rdserver.vfs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

// The host files a guest knows, each by an id
class BackendVirtualFileSystemHost(session: GuestProjectSession) {
    private val ids = ConcurrentHashMap<VirtualFile, Int>()
    private val nextId = AtomicInteger()

    /**
     * withContent and recursive do not affect the result; on a ConcurrentHashMap getOrPut may run
     * its lambda for a file already being added, which can skip counter values but never gives one
     * file two ids.
     */
    fun bindFile(file: VirtualFile, withContent: Boolean, recursive: Boolean): Int? = ids.getOrPut(file) { nextId.incrementAndGet() }

    companion object {
        /**
         * The service is looked up with the session's client id made current.
         */
        fun getInstance(session: GuestProjectSession): BackendVirtualFileSystemHost =
            ClientId.withClientId(session.clientId) { session.project.getService(BackendVirtualFileSystemHost::class.java) }
    }
}
