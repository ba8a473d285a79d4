/*
 * Keeps clientCount in step with the session's user map through a listener that lasts for the
 * project's lifetime.
 */
package com.jetbrains.rdserver.connection

import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.clientscope.SessionHost

// Keeps count of the guests in the session
class HostLimitService(project: Project) {
    val clientCount = Property(0)

    init {
        // The session's users include the host's own entry.
        val users = SessionHost.getInstance(project).users
        users.advise(project.lifetime, ClientCountListener(this, users))
    }
}
