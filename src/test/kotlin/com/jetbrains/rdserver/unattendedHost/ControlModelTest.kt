/*
 * Checks the control model that UnattendedHostManager gives the controller of an unattended host,
 * covering licensing and exit requests and the control center's layout. boot sets
 * rdserver.unattended and boots a fresh Application before each test. clearMode removes the
 * property and resets LicensingFacade.INSTANCE, so a facade set by one test does not reach the
 * next.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.ui.LicensingFacade
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTabbedControl
import com.jetbrains.ide.model.uiautomation.BeVerticalGrid
import com.jetbrains.rdserver.core.GuestAppSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class ControlModelTest {
  private lateinit var app: Application

  @BeforeEach
  fun boot() {
    System.setProperty("rdserver.unattended", "true")
    app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
    LicensingFacade.INSTANCE = null
  }

  @Test
  fun `the controller's licensing and exit requests are served`() {
    val model = UnattendedHostManager.getInstance().controlModel
    LicensingFacade.INSTANCE = LicensingFacade()
    // Both a licensing payload and clearLicensing are expected to leave LicensingFacade.INSTANCE
    // null, and the test sets a fresh facade before each one.
    model.licensing.fire("""{"licensee":"someone"}""")
    assertNull(LicensingFacade.INSTANCE)

    LicensingFacade.INSTANCE = LicensingFacade()
    model.clearLicensing.fire(Unit)
    assertNull(LicensingFacade.INSTANCE)

    // Right after an exit request is fired, the application must not have exited yet, so
    // exited.count stays 0.
    model.exitRequest.fire(60_000)
    assertEquals(0, app.exited.count)
  }

  @Test
  fun `the control center has a tab a provider, built when first shown`() {
    val center = UnattendedHostManager.getInstance().controlModel.controlCenter as BeVerticalGrid
    // alice is registered only after the control center was fetched, yet the tab below lists her,
    // so the tab content is built when it is read.
    app.clientSessions.registerSession(GuestAppSession(ClientId("alice")))

    val tabs = center.items[1] as BeTabbedControl
    // Margins are compared as left, top, right, bottom. The header gets 25, 10, 25, 0 and the tabs
    // get 25, 5, 25, 10.
    assertEquals(listOf(25, 10, 25, 0), center.items[0].margin!!.let { listOf(it.left, it.top, it.right, it.bottom) })
    assertEquals(listOf(25, 5, 25, 10), tabs.margin!!.let { listOf(it.left, it.top, it.right, it.bottom) })
    assertEquals(listOf("Guests"), tabs.tabs.map { it.title })
    assertEquals("alice", (tabs.tabs[0].content as BeLabel).text.value)
  }
}
