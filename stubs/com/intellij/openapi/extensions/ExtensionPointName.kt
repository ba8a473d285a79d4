// Stand-in for the host IDE's extension points: the extensions that the descriptor registers under the point's last name segment.
package com.intellij.openapi.extensions

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = ApplicationManager.getApplication().extensions(name.substringAfterLast('.')) as List<T>

  // A project-level point's extensions, created for the project
  @Suppress("UNCHECKED_CAST")
  fun getExtensions(project: Project): List<T> = project.extensions(name.substringAfterLast('.')) as List<T>

  companion object {
    fun <T : Any> create(name: String) = ExtensionPointName<T>(name)
  }
}
