/*
 * Terminates a host's guest session when run: the status picks the termination reason,
 * GuestAccessSettings performs the termination, and only when the host holds an explicit message
 * does it also log expiry and show a dialog chosen by the status.
 */
package com.jetbrains.rdserver.binding

import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.codeWithMe.model.GuestTerminationReason
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.termination.GuestTerminationRequest
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.clientscope.GuestAccessSettings
import com.jetbrains.rdserver.clientscope.SessionHost
import com.jetbrains.rdserver.ui.HostNotifications

internal class GuestSessionTerminator(val host: SessionHost) : Runnable {
    companion object {
        // Bundle key of the message used when no termination message was set
        private const val DEFAULT_MESSAGE_KEY = ""
    }
    override fun run() {
        val project = host.project
        // Stops before any termination if the project is already disposed.
        if (project.isDisposed) return

        // Only FREE_SESSION_STOPPED has its own reason, so EXPIRED and null map to UNKNOWN.
        val reason = when (host.statusHolder.element) {
            CWMSessionStatus.FREE_SESSION_STOPPED -> GuestTerminationReason.FREE_SESSION_ENDED
            else -> GuestTerminationReason.UNKNOWN
        }
        val message = host.messageHolder.element ?: CodeWithMePluginBundle.message(DEFAULT_MESSAGE_KEY)
        GuestAccessSettings.getInstance(project).terminate(GuestTerminationRequest(reason, message))

        // Without an explicit termination message nothing more is reported
        if (host.messageHolder.element == null) return

        when (host.statusHolder.element) {
            // Stopped free sessions and expired sessions are both logged as expiry, with the
            // session model's lifetime.
            CWMSessionStatus.FREE_SESSION_STOPPED -> CodeWithMeLifecycleLogger.onSessionExpired(project, host.sessionModel.lifetime())
            CWMSessionStatus.EXPIRED -> CodeWithMeLifecycleLogger.onSessionExpired(project, host.sessionModel.lifetime())
            else -> {}
        }

        when (host.statusHolder.element) {
            // A null status shows the same error dialog as any unlisted status, while EXPIRED, for
            // example, shows the license dialog.
            null -> HostNotifications.showErrorDialog(project)
            CWMSessionStatus.FREE_SESSION_STOPPED -> HostNotifications.showTimeIsUpDialog(project)
            CWMSessionStatus.EXPIRED -> HostNotifications.showLicenseExpiredDialog(project)
            else -> HostNotifications.showErrorDialog(project)
        }
    }
}
