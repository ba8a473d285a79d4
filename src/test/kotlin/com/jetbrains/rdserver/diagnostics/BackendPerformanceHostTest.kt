/*
 * Boots an unattended host with guest sessions for alice and bob, then adds 101 users to
 * UserManager. The test expects bob's session to become read-only with TooManyUser while alice's,
 * the first registered, stays writable. Removing one user must clear bob's mode again.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.ReadonlyModeReasons
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rdserver.clientscope.waitUntil
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BackendPerformanceHostTest {
  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `guests are read-only while more than 100 users are connected, the controller never`() {
    System.setProperty("rdserver.unattended", "true")
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val (controller, guest) = listOf("alice", "bob").map { name ->
      app.clientSessions.registerSession(GuestAppSession(ClientId(name)))
      GuestProjectSession(ClientId(name), project).also { project.clientSessions.registerSession(it) }
    }
    val users = UserManager.getInstance(project).users
    // 101 users is one more than the 100 in the test's name.
    repeat(101) { users.add(RdUserModel("user $it")) }

    waitUntil { guest.solution.readonlyMode.value == ReadonlyModeReasons.TooManyUser }
    assertNull(controller.solution.readonlyMode.value)

    // Removing one user leaves 100, which is not more than 100, so bob's mode returns to null.
    users.remove(users[0])
    waitUntil { guest.solution.readonlyMode.value == null }
  }
}
