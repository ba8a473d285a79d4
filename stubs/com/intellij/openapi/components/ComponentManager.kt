// Stand-in for the host IDE's component manager: creates the services and extensions that the plug-in's descriptor declares,
// on first request; per-client services (client="guest") are created for each guest session and disposed when it leaves.
package com.intellij.openapi.components

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.util.Disposer
import java.util.concurrent.ConcurrentHashMap

abstract class ComponentManager(private val plugin: IdeaPluginDescriptor, private val level: String) {
  private val services = HashMap<Class<*>, Any>()
  private val extensions = HashMap<String, List<Any>>()
  private val clientServices = ConcurrentHashMap<ClientId, Map<String, Any>>()

  // A service or an extension takes no argument or its owner: the project, or the client's session
  private fun create(implementation: String, owner: Any): Any =
    Class.forName(implementation).constructors.single().let { if (it.parameterCount == 0) it.newInstance() else it.newInstance(owner) }

  private val Map<String, String>.implementation: String
    get() = getValue("serviceImplementation")

  // The plug-in's services come from its descriptor; a concrete class of the host or framework is the host's own service
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T {
    // A class the descriptor does not declare is constructed here on request; the platform does so
    // only for classes annotated as light services.
    val declaration = plugin.service(level, serviceClass.name)
      ?: return serviceClass.cast(services.getOrPut(serviceClass) { create(serviceClass.name.takeUnless { it.startsWith("com.jetbrains.rdserver.") }
                                                                           ?: error("No $level service ${serviceClass.name}"), this) })
    if (declaration["client"] == "guest") {
      return serviceClass.cast(clientServices[ClientId.current]?.get(declaration.implementation) ?: error("No ${serviceClass.name} for ${ClientId.current}"))
    }
    return serviceClass.cast(services.getOrPut(serviceClass) { create(declaration.implementation, this) })
  }

  // The host creates the services marked preload="true" as the owner opens
  protected fun preloadServices() = plugin.services(level, "preload", "true").forEach { getService(Class.forName(it.implementation)) }

  fun <T : Any> clientService(clientId: ClientId, serviceClass: Class<T>): T? =
    clientServices[clientId]?.values?.filterIsInstance(serviceClass)?.firstOrNull()

  // The per-client instances of a service, of every guest
  fun <T : Any> getServices(serviceClass: Class<T>, includeLocal: Boolean): List<T> =
    clientServices.values.mapNotNull { services -> services.values.filterIsInstance(serviceClass).firstOrNull() }

  fun createClientServices(session: ClientSession) {
    clientServices[session.clientId] = plugin.services(level, "client", "guest").associate { it.implementation to create(it.implementation, session) }
  }

  fun disposeClientServices(clientId: ClientId) = clientServices.remove(clientId)?.values?.forEach { (it as? Disposable)?.let(Disposer::dispose) }

  // An extension point's extensions, created once
  @Synchronized
  fun extensions(point: String): List<Any> = extensions.getOrPut(point) { java.util.concurrent.CopyOnWriteArrayList(plugin.extensions(point).map { create(it, this) }) }
}
