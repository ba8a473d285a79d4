// Stand-in for the host IDE's client id: whom the running code serves, the host's own client unless set.
package com.intellij.codeWithMe

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger

data class ClientId(val value: String) {
  companion object {
    @JvmField
    val localId = ClientId("Host")

    @PublishedApi
    internal val currentId = ThreadLocal<ClientId?>()

    val current: ClientId
      get() = currentId.get() ?: localId

    val ClientId.isLocal: Boolean
      get() = this == localId

    // Read as a property and called as a function by the plug-in: both forms
    val isCurrentlyUnderLocalId: Boolean
      @JvmName("isUnderLocalId") get() = current == localId

    fun isCurrentlyUnderLocalId(): Boolean = current == localId

    val cachedService: ClientIdService? = ClientIdService()

    val clientIdLogger = Logger.getInstance(ClientId::class.java)

    inline fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(previous)
      }
    }
  }
}

// Sets the current client id by value; an id is valid while its client has a session
class ClientIdService {
  var clientIdValue: String?
    get() = ClientId.current.value
    set(value) = ClientId.currentId.set(value?.let(::ClientId))

  fun isValid(clientId: ClientId?): Boolean = clientId in ClientSessionsManager.getAppSessions(true).map { it.clientId }
}
