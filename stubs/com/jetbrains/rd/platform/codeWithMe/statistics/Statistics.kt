// Stand-in for the framework's usage statistics: each event goes to the log.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.logging.Logger

private val log = Logger.getLogger("statistics")

class PermissionStatisticsData(val clientId: String)

object CodeWithMeLifecycleLogger {
  fun onSessionCreated(project: Project, sessionId: String, telephony: Boolean, data: PermissionStatisticsData, unattended: Boolean) =
    log.info("session created $sessionId telephony=$telephony client=${data.clientId} unattended=$unattended")

  fun onSessionTerminated(project: Project, sessionId: String, telephony: Boolean) = log.info("session terminated $sessionId")

  fun onSessionExpired(project: Project, sessionLifetime: Lifetime) = log.info("session expired")
}

object TelephonyStatisticsCollector {
  fun cwmSessionStarted(project: Project, telephony: Boolean) = log.info("telephony=$telephony at start")

  fun cwmSessionEnded(project: Project, telephony: Boolean) = log.info("telephony=$telephony at end")
}
