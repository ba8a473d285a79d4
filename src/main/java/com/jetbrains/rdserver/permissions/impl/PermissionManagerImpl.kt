/*
 * Holds a project's guest permissions in two concurrent sets that callers edit directly: guests
 * allowed to write files, and files or folders hidden from guests. hasFileWriteAccess reads the
 * first set. ClientPermissionManager reads the second.
 */
package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.platform.codeWithMe.statistics.PermissionStatisticsData
import com.jetbrains.rdserver.permissions.PermissionManager
import java.util.concurrent.ConcurrentHashMap

class PermissionManagerImpl : PermissionManager {
    // The guests the host lets write files
    val fileWriters: MutableSet<ClientId> = ConcurrentHashMap.newKeySet()

    // The folders and files the host hides from guests
    val hiddenFromGuests: MutableSet<VirtualFile> = ConcurrentHashMap.newKeySet()

    /**
     * The host's own client id always passes; a guest passes only while in fileWriters, so
     * removing it takes effect on the next check.
     */
    override fun hasFileWriteAccess(clientId: ClientId): Boolean = clientId == ClientId.localId || clientId in fileWriters

    /**
     * Wraps only the client id's value.
     */
    fun getPermissionStatisticsData(clientId: ClientId) = PermissionStatisticsData(clientId.value)

    companion object {
        // Returns whatever the service lookup gives, typed as nullable.
        fun tryGetInstanceImpl(project: Project): PermissionManagerImpl? = project.getService(PermissionManagerImpl::class.java)
    }
}
