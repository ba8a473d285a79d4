// Stand-in for the host IDE's lobby configuration: fetched from its URL as properties (clientDownloadUrl, jreDownloadUrl).
package com.intellij.codeWithMe.configuration

import com.jetbrains.codeWithMe.config.ConfigurationRequest
import java.net.URI
import java.nio.file.Path
import java.util.Properties

class Configuration(private val properties: Properties) {
  fun clientDownloadUrl(): String? = properties.getProperty("clientDownloadUrl")

  fun jreDownloadUrl(): String? = properties.getProperty("jreDownloadUrl")
}

object ConfigurationSource {
  fun fromUrl(uri: URI, request: ConfigurationRequest): Pair<Configuration, URI> =
    Configuration(Properties().apply { uri.toURL().openStream().use { load(it) } }) to uri
}

object ConfigPathProvider {
  fun configPath(): Path = Path.of(System.getProperty("user.dir"), "config")
}
