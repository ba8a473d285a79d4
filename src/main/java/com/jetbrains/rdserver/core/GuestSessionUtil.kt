package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.project.Project

// Runs the action for each guest project session under its client id; failures are logged, not rethrown.
inline fun ClientSessionsManager.Companion.forEachGuestProjectSession(project: Project, action: (GuestProjectSession) -> Unit) {
  for (s in getProjectSessions(project, false)) {
    ClientId.withClientId(s.clientId) {
      runCatching { action(s as GuestProjectSession) }
        .getOrLogException(Logger.getInstance(ClientSessionsManager::class.java))
    }
  }
}

// Runs the action for each guest app session under its client id; failures are logged, not rethrown.
inline fun ClientSessionsManager.Companion.forEachGuestAppSession(action: (GuestAppSession) -> Unit) {
  for (s in getAppSessions(false)) {
    ClientId.withClientId(s.clientId) {
      runCatching { action(s as GuestAppSession) }
        .getOrLogException(Logger.getInstance(ClientSessionsManager::class.java))
    }
  }
}
