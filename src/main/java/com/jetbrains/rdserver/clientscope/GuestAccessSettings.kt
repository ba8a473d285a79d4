/*
 * Holds the fingerprints admitted guests presented, keyed by name, and turns a guest termination
 * request into disconnecting every guest of the project's session.
 */
package com.jetbrains.rdserver.clientscope

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.termination.GuestTerminationRequest
import java.util.concurrent.ConcurrentHashMap

class GuestAccessSettings(private val project: Project) {
    // The fingerprint each guest, by name, was last admitted with
    val fingerprints = ConcurrentHashMap<String, String>()

    /**
     * Null for a name never admitted.
     */
    fun getFingerprint(name: String): String? = fingerprints[name]

    fun terminate(request: GuestTerminationRequest) {
        logger.info("Terminating guests (${request.reason}): ${request.message}")
        // Ends no session: only the guests' wires close, through SessionHost.
        SessionHost.getInstance(project).disconnectGuests()
    }

    companion object {
        private val logger = Logger.getInstance(GuestAccessSettings::class.java)

        fun getInstance(project: Project): GuestAccessSettings = project.getService(GuestAccessSettings::class.java)
    }
}
