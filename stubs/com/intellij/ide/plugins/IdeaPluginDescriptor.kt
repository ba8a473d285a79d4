// Stand-in for the host IDE's plug-in descriptor: plugin.xml as the host reads it, and the folder the plug-in loads from.
package com.intellij.ide.plugins

import org.w3c.dom.Document
import java.net.URL
import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory

class IdeaPluginDescriptor(val pluginPath: Path, xml: Document) {
  // Each element's attributes by its tag, read from the DOM once: a DOM read by several threads at once can answer wrongly
  private val elements: Map<String, List<Map<String, String>>> = xml.getElementsByTagName("*").let { nodes -> (0 until nodes.length).map { nodes.item(it) } }
    .groupBy({ it.nodeName }) { element -> element.attributes.let { attributes -> (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue } } }

  private fun elements(tag: String): List<Map<String, String>> = elements[tag].orEmpty()

  // The declaration of a service of the level ("application", "project"), by its interface or its implementation
  fun service(level: String, serviceClass: String): Map<String, String>? =
    elements("${level}Service").find { serviceClass in listOf(it["serviceInterface"], it["serviceImplementation"]) }

  fun services(level: String, attribute: String, value: String): List<Map<String, String>> =
    elements("${level}Service").filter { it[attribute] == value }

  // The implementations of an extension point that the descriptor registers, by the point's tag or as <extension point="...">
  fun extensions(point: String): List<String> =
    (elements(point) + elements("extension").filter { it["point"] == point }).map { it.getValue("implementation") }

  companion object {
    // The descriptor lies in META-INF of the plug-in's folder
    fun load(descriptor: URL): IdeaPluginDescriptor =
      IdeaPluginDescriptor(Path.of(descriptor.toURI()).parent.parent,
                           descriptor.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) })
  }
}
