// Stand-in for the host IDE's client-session manager: the local session and the guests' sessions in the order they joined.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class ClientSessionsManager<T : ClientSession>(private val owner: ComponentManager, local: T) {
  private val sessions = CopyOnWriteArrayList(listOf(local))

  // The host's call when a guest joins
  fun registerSession(session: T) {
    sessions += session
    synchronized(owners) { owners[session] = owner }
    owner.createClientServices(session)
  }

  // The host's call when a guest leaves
  fun unregisterSession(clientId: ClientId) {
    sessions.removeIf { it.clientId == clientId }
    owner.disposeClientServices(clientId)
  }

  private fun getSessions(includeLocal: Boolean): List<T> = sessions.filter { includeLocal || it.clientId != ClientId.localId }

  companion object {
    private val owners = java.util.WeakHashMap<ClientSession, ComponentManager>()

    fun ownerOf(session: ClientSession): ComponentManager? = synchronized(owners) { owners[session] }

    fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
      project.clientSessions.sessions.find { it.clientId == clientId }

    fun getProjectSessions(project: Project, includeLocal: Boolean): List<ClientProjectSession> =
      project.clientSessions.getSessions(includeLocal)

    // The current client's session in the project
    fun getProjectSession(project: Project): ClientProjectSession? = project.clientSessions.sessions.find { it.clientId == ClientId.current }

    // The current client's application session
    fun getAppSession(): ClientAppSession? = ApplicationManager.getApplication().clientSessions.sessions.find { it.clientId == ClientId.current }

    fun getAppSessions(includeLocal: Boolean): List<ClientAppSession> =
      ApplicationManager.getApplication().clientSessions.getSessions(includeLocal)
  }
}
