// Stand-in for the host IDE's plug-in descriptor: plugin.xml as the host reads it, and the folder the plug-in loads from.
package com.intellij.ide.plugins

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.net.URL
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

class IdeaPluginDescriptor(val pluginPath: Path, private val xml: Document) {
  private fun services(level: String): List<Element> =
    xml.getElementsByTagName("${level}Service").let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  // The implementation of a service of the level ("application", "project") that the descriptor declares, by its interface or itself
  fun serviceImplementation(level: String, serviceClass: String): String? =
    services(level).find { serviceClass in listOf(it.getAttribute("serviceInterface"), it.getAttribute("serviceImplementation")) }
      ?.getAttribute("serviceImplementation")

  fun preloadedServices(level: String): List<String> =
    services(level).filter { it.getAttribute("preload") == "true" }.map { it.getAttribute("serviceImplementation") }

  // The implementations of an extension point that the descriptor registers
  fun extensions(point: String): List<String> =
    xml.getElementsByTagName(point).let { nodes -> (0 until nodes.length).map { (nodes.item(it) as Element).getAttribute("implementation") } }

  companion object {
    // The descriptor lies in META-INF of the plug-in's folder
    fun load(descriptor: URL): IdeaPluginDescriptor =
      IdeaPluginDescriptor(Path.of(descriptor.toURI()).parent.parent,
                           descriptor.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) })
  }
}
