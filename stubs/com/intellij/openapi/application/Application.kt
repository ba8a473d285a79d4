// Stand-in for the host IDE's application: booted with the plug-in's descriptor, it keeps the app services, client
// sessions and open projects, runs the UI thread and starts the built-in HTTP server with the plug-in's handlers.
package com.intellij.openapi.application

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.BuildNumber
import com.jetbrains.rd.platform.util.idea.LifetimedService
import org.jetbrains.ide.BuiltInServer
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class Application private constructor(val plugin: IdeaPluginDescriptor, val info: ApplicationInfo) : ComponentManager(plugin, "application") {
  val clientSessions = ClientSessionsManager<ClientAppSession>(this, object : ClientAppSession {
    override val clientId = ClientId.localId
  })
  val openProjects = CopyOnWriteArrayList<Project>()
  val isEAP = false
  val isInternal = false
  val isUnitTestMode = false

  fun isHeadlessEnvironment() = java.awt.GraphicsEnvironment.isHeadless()
  private val uiThread = Executors.newSingleThreadExecutor { Thread(it, "UI thread").apply { isDaemon = true } }
  val builtInServer = BuiltInServer(plugin.extensions("httpRequestHandler"))

  // Released when the application exits
  val exited = CountDownLatch(1)

  // Work handed to the UI thread runs under the client id of the code that hands it over
  private fun Runnable.underCurrentClient(): Runnable = ClientId.current.let { clientId -> Runnable { ClientId.withClientId(clientId) { run() } } }

  /**
   * The modality state is ignored; the platform holds the work back until that state allows it.
   */
  fun invokeLater(runnable: Runnable, state: ModalityState = ModalityState.any()) = uiThread.execute(runnable.underCurrentClient())

  private val isDispatchThread: Boolean
    get() = Thread.currentThread().name == "UI thread"

  fun assertIsDispatchThread() = check(isDispatchThread) { "Not on the UI thread" }

  fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else uiThread.submit(runnable.underCurrentClient()).get().let {}

  private val listeners = CopyOnWriteArrayList<ApplicationListener>()

  // A listener stays until its parent service is disposed
  fun addApplicationListener(listener: ApplicationListener, parent: Disposable) {
    listeners += listener
    (parent as? LifetimedService)?.serviceLifetime?.onTermination { listeners -= listener }
  }

  /**
   * Runs on any thread without a lock; the platform requires the UI thread and holds the write
   * lock.
   */
  fun <T> runWriteAction(action: () -> T): T {
    listeners.forEach { it.writeActionStarted(action) }
    return action()
  }

  fun exit() {
    openProjects.forEach { it.openLifetime.terminate() }
    exited.countDown()
  }

  companion object {
    // The host's start: reads the descriptor and becomes the running application
    fun boot(descriptor: URL, build: String): Application =
      Application(IdeaPluginDescriptor.load(descriptor), ApplicationInfo(BuildNumber(build))).also { ApplicationManager.setApplication(it) }
  }
}

interface ApplicationListener {
  fun writeActionStarted(action: Any) {}
}

class ModalityState {
  companion object {
    fun any() = ModalityState()

    fun defaultModalityState() = ModalityState()
  }
}
