// Stand-in for the host IDE's plug-in descriptor: plugin.xml as the host reads it, and the folder the plug-in loads from.
package com.intellij.ide.plugins

import org.w3c.dom.Document
import org.w3c.dom.Element
import java.net.URL
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

class IdeaPluginDescriptor(val pluginPath: Path, private val xml: Document) {
  private fun elements(tag: String): List<Element> = if (tag.isEmpty()) emptyList() else
    xml.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

  // The declaration of a service of the level ("application", "project"), by its interface or its implementation
  fun service(level: String, serviceClass: String): Element? =
    elements("${level}Service").find { serviceClass in listOf(it.getAttribute("serviceInterface"), it.getAttribute("serviceImplementation")) }

  fun services(level: String, attribute: String, value: String): List<Element> =
    elements("${level}Service").filter { it.getAttribute(attribute) == value }

  // The implementations of an extension point that the descriptor registers, by the point's tag or as <extension point="...">
  fun extensions(point: String): List<String> =
    (elements(point) + elements("extension").filter { it.getAttribute("point") == point }).map { it.getAttribute("implementation") }

  companion object {
    // The descriptor lies in META-INF of the plug-in's folder
    fun load(descriptor: URL): IdeaPluginDescriptor =
      IdeaPluginDescriptor(Path.of(descriptor.toURI()).parent.parent,
                           descriptor.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) })
  }
}
