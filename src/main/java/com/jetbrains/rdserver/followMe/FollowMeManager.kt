package com.jetbrains.rdserver.followMe

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rdserver.clientscope.SessionHost

class FollowMeManager(private val project: Project) {
    // The user of a client in the session: the host's own or a guest's
    fun getUser(clientId: ClientId): RdUserModel = SessionHost.getInstance(project).users[clientId] ?: error("No user for $clientId")

    companion object {
        fun getInstance(project: Project): FollowMeManager = project.getService(FollowMeManager::class.java)
    }
}
