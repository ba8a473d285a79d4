// Stand-in for the host IDE's client id: whom the running code serves, the host's own client unless set.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    @JvmField
    val localId = ClientId("Host")

    @PublishedApi
    internal val currentId = ThreadLocal<ClientId?>()

    val current: ClientId
      get() = currentId.get() ?: localId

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
