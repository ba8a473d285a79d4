// Stand-in for the host IDE's project: an opened folder with its project services and client sessions.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.module.Module
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Here a class built from a path, where the platform's Project is an interface; making one
 * registers it as open at once.
 */
class Project(val basePath: Path) : ComponentManager(ApplicationManager.getApplication().plugin, "project") {
  val clientSessions = ClientSessionsManager<ClientProjectSession>(this, object : ClientProjectSession {
    override val clientId = ClientId.localId
  })
  val userManager = UserManager()
  val messageBus = MessageBus()
  val modules = CopyOnWriteArrayList<Module>()
  val openLifetime = LifetimeDefinition()

  val isDisposed: Boolean
    get() = !openLifetime.isAlive

  init {
    ApplicationManager.getApplication().openProjects += this
    preloadServices()
  }
}
