// Stand-in for the host IDE's notifications.
package com.intellij.notification

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType)
