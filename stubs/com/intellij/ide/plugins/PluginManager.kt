// Stand-in for the host IDE's plug-in manager: finds the loaded plug-in that a class comes from.
package com.intellij.ide.plugins

import com.intellij.openapi.application.ApplicationManager
import java.nio.file.Path

object PluginManager {
  @JvmStatic
  fun getPluginByClass(aClass: Class<*>): IdeaPluginDescriptor? = ApplicationManager.getApplication().plugin
    .takeIf { it.pluginPath == Path.of(aClass.protectionDomain.codeSource.location.toURI()) }
}
