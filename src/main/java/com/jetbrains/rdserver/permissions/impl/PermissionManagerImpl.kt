package com.jetbrains.rdserver.permissions.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.statistics.PermissionStatisticsData

class PermissionManagerImpl {
    fun getPermissionStatisticsData(clientId: ClientId) = PermissionStatisticsData(clientId.value)

    companion object {
        fun tryGetInstanceImpl(project: Project): PermissionManagerImpl? = project.getService(PermissionManagerImpl::class.java)
    }
}
