package com.jetbrains.rdserver.binding

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import java.net.URI
import java.util.concurrent.CompletionStage

// Starts a relay session for the lobby: in the open project at the given path, else in the first open project
class SessionLauncher {
    fun launch(projectPath: String?, configurationUrl: String): CompletionStage<URI> {
        val projects = ProjectManager.getInstance().openProjects
        // Paths are compared as text. With no match, or a null path, the first open project is
        // used, and with none open this throws.
        val project = projects.find { it.basePath.toString() == projectPath } ?: projects.first()
        logger.info("Launching a session in ${project.basePath} for $configurationUrl")
        // The returned stage completes when the relay gives the address.
        return project.getService(RelayConnectionService::class.java).getServerAddressOf()
    }

    companion object {
        private val logger = Logger.getInstance(SessionLauncher::class.java)
    }
}
