// Stand-in for the host IDE's component manager: creates the services that the plug-in's descriptor declares on first request.
package com.intellij.openapi.components

import com.intellij.ide.plugins.IdeaPluginDescriptor

abstract class ComponentManager(private val plugin: IdeaPluginDescriptor, private val level: String) {
  private val services = HashMap<Class<*>, Any>()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    Class.forName(plugin.serviceImplementation(level, serviceClass.name) ?: error("No $level service ${serviceClass.name}"))
      .getConstructor().newInstance()
  })
}
