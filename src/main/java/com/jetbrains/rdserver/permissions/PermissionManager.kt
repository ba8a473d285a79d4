package com.jetbrains.rdserver.permissions

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl

// What the host lets each guest do in the project
interface PermissionManager {
    fun hasFileWriteAccess(clientId: ClientId): Boolean

    companion object {
        /**
         * Resolves to PermissionManagerImpl as registered for the project.
         */
        fun getInstance(project: Project): PermissionManager = project.getService(PermissionManagerImpl::class.java)
    }
}
