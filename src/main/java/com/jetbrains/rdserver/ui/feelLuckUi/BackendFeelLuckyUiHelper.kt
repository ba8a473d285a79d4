package com.jetbrains.rdserver.ui.feelLuckUi

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager

// Marks host UI work done on a guest's behalf, so it counts as the guest's own interaction
class BeControlsFeelLuckyUiMarker

class BackendFeelLuckyUiHelper(private val session: ClientAppSession) {
    // The interaction under way, if any
    @Volatile
    var currentMarker: Any? = null
        private set

    /**
     * The previous marker comes back in finally, so nested calls unwind in order and an exception
     * still restores it.
     */
    fun <T> executeWithUiInteractionMarker(marker: Any, action: () -> T): T {
        val previous = currentMarker
        currentMarker = marker
        try {
            return action()
        }
        finally {
            currentMarker = previous
        }
    }

    // A box raised while the guest interacts with the host's UI may take its default answer
    fun mayUseDefaultValueInMessageBox(title: String?): Boolean = currentMarker != null

    companion object {
        /**
         * This throws when there is no current app session.
         */
        fun getInstance(): BackendFeelLuckyUiHelper = getInstance(ClientSessionsManager.getAppSession()!!)

        /**
         * The service is fetched with the session's client id as current.
         */
        fun getInstance(session: ClientAppSession): BackendFeelLuckyUiHelper =
            ClientId.withClientId(session.clientId) { ApplicationManager.getApplication().getService(BackendFeelLuckyUiHelper::class.java) }
    }
}
