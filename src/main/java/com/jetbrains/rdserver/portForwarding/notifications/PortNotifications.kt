/*
 * Provides three helpers that post notifications under one group, with message texts taken from
 * the plugin bundle.
 */
package com.jetbrains.rdserver.portForwarding.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdPortForwardingModel
import com.jetbrains.rdserver.CodeWithMePluginBundle

/**
 * Shared by all three notifications, so they appear under one group.
 */
private const val GROUP_ID = "Port Forwarding"

/**
 * An information notice whose message is filled with hostPort.
 */
fun notifyPortCanBeAccessedOnLocalhost(project: Project, hostPort: Int, clientPort: Int, model: RdPortForwardingModel) =
  Notifications.Bus.notify(Notification(GROUP_ID, "", CodeWithMePluginBundle.message("port.forwarded.same", hostPort), NotificationType.INFORMATION), project)

/**
 * A warning whose message is filled with both the host port and the client port.
 */
fun notifyPortsNotMatch(project: Project, hostPort: Int, clientPort: Int) =
  Notifications.Bus.notify(Notification(GROUP_ID, "", CodeWithMePluginBundle.message("port.forwarded.other", hostPort, clientPort), NotificationType.WARNING), project)

/**
 * Accepts a null project.
 */
fun notifyLsofUnavailable(project: Project?) =
  Notifications.Bus.notify(Notification(GROUP_ID, "", CodeWithMePluginBundle.message("port.lsof.unavailable"), NotificationType.WARNING), project)
