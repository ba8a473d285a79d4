// Stand-in for the host IDE's OS settings: keys read from <name>.properties in the folder -Drdserver.os.settings (default /etc/xdg/remote-dev).
package com.intellij.remoteDev

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

class OsRegistryConfigProvider(private val name: String) {
  class OsRegistrySystemSetting<T>(val value: T, val osOriginLocation: String?)

  fun get(key: String): OsRegistrySystemSetting<String>? {
    val file = Path.of(System.getProperty("rdserver.os.settings", "/etc/xdg/remote-dev"), "$name.properties")
    if (!Files.isRegularFile(file)) return null
    val value = Properties().apply { Files.newBufferedReader(file).use { load(it) } }.getProperty(key) ?: return null
    return OsRegistrySystemSetting(value, file.toString())
  }
}
