// Stand-in for the maker's obfuscated session model of a project: status, timer (ms left) and limit (minutes), as set on it; its lifetime is the session's.
package com.jetbrains.rd.platform.codeWithMe.g

import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import java.util.WeakHashMap

class z {
  private val status = Property<CWMSessionStatus?>(null)
  private val timer = Property<Long?>(null)
  private val session = LifetimeDefinition()
  var limit = 0L

  fun z() = status
  fun g() = timer
  fun k() = limit
  fun lifetime() = session

  companion object Q {
    private val models = WeakHashMap<Project, z>()

    @Synchronized
    fun g(project: Project): z = models.getOrPut(project) { z() }
  }
}
