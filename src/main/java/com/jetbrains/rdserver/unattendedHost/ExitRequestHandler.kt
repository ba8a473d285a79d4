/*
 * Handles an exit request for a given delay: the exit is deferred on an Alarm only when the
 * timestamp lookup returns null and the delay is non-zero.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.Alarm
import com.jetbrains.rdserver.actions.ActionTimestamp

internal object ExitRequestHandler : (Int) -> Unit {
    override fun invoke(delay: Int) {
        val key = 26966071334073L
        val timestamps: Array<ActionTimestamp>? = actionTimestamps(6321584229855442772L, key)
        // A non-zero delay schedules the request; otherwise the application exits right away
        if (timestamps == null && delay != 0) {
            Alarm().addRequest(ExitRunnable, delay)
        } else {
            // This branch is also taken whenever the lookup returns timestamps, even if the delay
            // is non-zero.
            ApplicationManager.getApplication().exit()
        }
    }
}
