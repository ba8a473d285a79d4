// Stand-in for the host IDE's application: booted with the plug-in's descriptor, it keeps the app services and client sessions.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.util.BuildNumber
import java.net.URL

class Application private constructor(val plugin: IdeaPluginDescriptor, val info: ApplicationInfo) : ComponentManager(plugin, "application") {
  val clientSessions = ClientSessionsManager<ClientAppSession>(object : ClientAppSession {
    override val clientId = ClientId.localId
  })

  companion object {
    // The host's start: reads the descriptor and becomes the running application
    fun boot(descriptor: URL, build: String): Application =
      Application(IdeaPluginDescriptor.load(descriptor), ApplicationInfo(BuildNumber(build))).also { ApplicationManager.setApplication(it) }
  }
}
