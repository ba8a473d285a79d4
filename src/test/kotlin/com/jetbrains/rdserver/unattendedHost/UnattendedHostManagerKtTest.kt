/*
 * Checks the top-level helpers of an unattended host: remoteDevDirectLink on a project and which
 * client id counts as the controller. boot sets rdserver.unattended, boots the Application and
 * registers alice before bob, so alice is the first guest. clearMode removes the property after
 * each test.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.core.GuestAppSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.nio.file.Path

class UnattendedHostManagerKtTest {
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  private fun boot(unattended: Boolean): Project {
    System.setProperty("rdserver.unattended", unattended.toString())
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    app.clientSessions.registerSession(GuestAppSession(alice))
    app.clientSessions.registerSession(GuestAppSession(bob))
    return Project(Path.of("."))
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `a host that is not unattended gives no direct link and has no controller`() {
    val project = boot(unattended = false)

    // Even though alice registered first, without the flag there is no link and no controller.
    assertNull(project.remoteDevDirectLink())
    assertFalse(isControllerClientId(alice))
  }

  @Test
  fun `the first guest of an unattended host is its controller`() {
    boot(unattended = true)

    assertTrue(ClientId.withClientId(alice) { isUnderControllerClientId })
    assertFalse(ClientId.withClientId(bob) { isUnderControllerClientId })
    // Outside any withClientId the host's own id is current, and that id is not the controller.
    assertFalse(isUnderControllerClientId)
  }

  // The link reaches the bundled runtime's build, whose hidden file name leaves a folder to read
  @Test
  fun `the unattended direct link stops at the bundled runtime's build`() {
    val project = boot(unattended = true)

    assertEquals("Is a directory", assertThrows<IOException> { project.remoteDevDirectLink() }.message)
  }
}
