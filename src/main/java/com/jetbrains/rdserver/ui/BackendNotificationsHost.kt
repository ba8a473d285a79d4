/*
 * Provides a per-guest service whose signal carries each notification meant for that guest to its
 * subscribers.
 */
package com.jetbrains.rdserver.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.GuestProjectSession

// Notifications shown to a guest
class BackendNotificationsHost(private val session: GuestProjectSession) {
    val notifications = Signal<Notification>()

    /**
     * Reaches only the current subscribers of notifications.
     */
    fun notifyClient(notification: Notification) = notifications.fire(notification)

    companion object {
        // Fetches the service while the guest's client id is current.
        fun getInstance(session: GuestProjectSession): BackendNotificationsHost =
            ClientId.withClientId(session.clientId) { session.project.getService(BackendNotificationsHost::class.java) }
    }
}
