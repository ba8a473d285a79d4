/*
 * Shows three modal error dialogs on the host. Each passes its message key to show, and all three
 * share one title from the plugin bundle.
 */
package com.jetbrains.rdserver.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rdserver.CodeWithMePluginBundle

object HostNotifications {
    fun showTimeIsUpDialog(project: Project) = show(project, "dialog.time.is.up")

    fun showLicenseExpiredDialog(project: Project) = show(project, "dialog.license.expired")

    fun showErrorDialog(project: Project) = show(project, "dialog.error")

    /**
     * Shows the bundle's text for the key as the message.
     */
    private fun show(project: Project, key: String) =
        Messages.showErrorDialog(project, CodeWithMePluginBundle.message(key), CodeWithMePluginBundle.message("dialog.session.title"))
}
