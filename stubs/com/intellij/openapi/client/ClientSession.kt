// Stand-in for the host IDE's client sessions: one per client, app-wide and in each project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId

interface ClientSession {
  val clientId: ClientId

  val isLocal: Boolean
    get() = clientId == ClientId.localId
}

interface ClientAppSession : ClientSession

interface ClientProjectSession : ClientSession
