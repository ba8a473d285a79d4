// Stand-in for the host IDE's client sessions: one per client, app-wide and in each project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

interface ClientSession {
  val clientId: ClientId

  val isLocal: Boolean
    get() = clientId == ClientId.localId

  // The session's own instance of a per-client service of the owner it joined
  fun <T : Any> getService(serviceClass: Class<T>): T? = ClientSessionsManager.ownerOf(this)?.clientService(clientId, serviceClass)
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession
