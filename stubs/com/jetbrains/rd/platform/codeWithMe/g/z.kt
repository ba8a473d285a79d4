// Stand-in for the maker's obfuscated session model of a project: status, timer (ms left) and limit (minutes); without a licence a free session whose timer counts down from 30 minutes.
package com.jetbrains.rd.platform.codeWithMe.g

import com.intellij.openapi.project.Project
import com.intellij.ui.LicensingFacade
import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class z {
  private val status = Property<CWMSessionStatus?>(null)
  private val timer = Property<Long?>(null)
  private val session = LifetimeDefinition()
  var limit = 0L

  fun z() = status
  fun g() = timer
  fun k() = limit
  fun lifetime() = session

  // Time passes for the timer every second, from whatever it was set to
  private fun startFreeSession() {
    status.set(CWMSessionStatus.FREE_SESSION)
    timer.set(TimeUnit.MINUTES.toMillis(30))
    var last = System.currentTimeMillis()
    val task = clock.scheduleAtFixedRate({
      val now = System.currentTimeMillis()
      timer.value?.let { timer.set(it - (now - last)) }
      last = now
    }, 1, 1, TimeUnit.SECONDS)
    session.onTermination { task.cancel(false) }
  }

  companion object Q {
    private val models = WeakHashMap<Project, z>()
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    @Synchronized
    fun g(project: Project): z = models.getOrPut(project) { z().also { if (LicensingFacade.INSTANCE == null) it.startFreeSession() } }
  }
}
