/*
 * Keeps one connection token per service instance: a random UUID made on the first request and
 * returned unchanged afterwards.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import java.util.UUID

class UnattendedHostProjectService {
    private var connectionToken: String? = null

    /**
     * Synchronized so that two concurrent first calls cannot each create and return a different
     * token.
     */
    @Synchronized
    fun createOrGetSingleUseConnectionToken(): String = connectionToken ?: UUID.randomUUID().toString().also { connectionToken = it }

    companion object {
        fun getInstance(project: Project): UnattendedHostProjectService = project.getService(UnattendedHostProjectService::class.java)
    }
}
