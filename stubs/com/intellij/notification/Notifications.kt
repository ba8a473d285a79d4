// Stand-in for the host IDE's notification bus: each notification shown to the host user is recorded.
package com.intellij.notification

import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

object Notifications {
  object Bus {
    val shown = CopyOnWriteArrayList<Notification>()

    fun notify(notification: Notification, project: Project?) {
      shown += notification
    }
  }
}
