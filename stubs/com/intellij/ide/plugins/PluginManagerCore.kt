// Stand-in for the host IDE's plug-in core: the host runs from sources when its classes load from a folder, not a jar.
package com.intellij.ide.plugins

import java.nio.file.Files
import java.nio.file.Path

object PluginManagerCore {
  @JvmStatic
  fun isRunningFromSources(): Boolean = Files.isDirectory(Path.of(PluginManagerCore::class.java.protectionDomain.codeSource.location.toURI()))
}
