// Stand-in for the host IDE's component manager: creates the services that the plug-in's descriptor declares on first request.
package com.intellij.openapi.components

import com.intellij.ide.plugins.IdeaPluginDescriptor

abstract class ComponentManager(private val plugin: IdeaPluginDescriptor, private val level: String) {
  private val services = HashMap<Class<*>, Any>()

  // A service takes no argument or its owner (the project)
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    Class.forName(plugin.serviceImplementation(level, serviceClass.name) ?: error("No $level service ${serviceClass.name}"))
      .constructors.single().let { if (it.parameterCount == 0) it.newInstance() else it.newInstance(this) }
  })

  // The host creates the services marked preload="true" as the owner opens
  protected fun preloadServices() = plugin.preloadedServices(level).forEach { getService(Class.forName(it)) }
}
