// Stand-in for the framework's system settings: the lobby URL (-Drdserver.lobby.url) and the well-known lobby domains (-Drdserver.lobby.domains).
package com.jetbrains.rd.platform.codeWithMe.users

class LobbyUrl(val serverURL: String?) {
  val isSetExplicitly: Boolean
    get() = serverURL != null
}

object CodeWithMeSystemSettings {
  val lobbyUrl: LobbyUrl
    get() = LobbyUrl(System.getProperty("rdserver.lobby.url"))

  val wellKnownLobbyServersDomains: List<String>
    get() = System.getProperty("rdserver.lobby.domains", "").split(',').filter { it.isNotEmpty() }
}
