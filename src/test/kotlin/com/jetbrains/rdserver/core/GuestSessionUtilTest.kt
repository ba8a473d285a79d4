/*
 * Registers two guests in both the application and the project, then runs
 * forEachGuestProjectSession and forEachGuestAppSession with an action that throws for the first
 * guest. The seen list shows that both helpers visit every guest in registration order, set
 * ClientId.current to each one, and carry on past the error. Afterward the local id must be
 * current again.
 */
package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path

class GuestSessionUtilTest {
  @Test
  fun `runs the action for each guest under its client id and goes on past a failure`() {
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val guests = listOf(ClientId("alice"), ClientId("bob"))
    for (guest in guests) {
      app.clientSessions.registerSession(GuestAppSession(guest))
      project.clientSessions.registerSession(GuestProjectSession(guest, project))
    }

    val seen = mutableListOf<ClientId>()
    ClientSessionsManager.forEachGuestProjectSession(project) {
      seen += ClientId.current
      if (it.clientId == guests[0]) error("the first guest fails")
    }
    ClientSessionsManager.forEachGuestAppSession {
      seen += ClientId.current
      if (it.clientId == guests[0]) error("the first guest fails")
    }

    // The expected order is alice and bob from the project pass, then alice and bob from the app
    // pass. The error thrown for alice neither stops bob nor escapes either helper.
    assertEquals(guests + guests, seen)
    assertEquals(ClientId.localId, ClientId.current)
  }
}
