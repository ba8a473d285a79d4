/*
 * Checks how BackendToolWindowModeProvider picks a tool window's mode for a client. boot sets the
 * rdserver.unattended system property, then boots the application and registers alice's app
 * session. The AfterEach hook clears the property so it does not carry into other tests. One
 * window's mode is fixed by an extractor registration, another comes from a view-model extractor
 * that applies to one window and client, and a third comes from a window whose factory is a
 * ViewModelToolWindowFactory. An unregistered window falls back. In unattended mode, alice gets
 * PROJECTOR_STEALING for it while bob, who has no session, keeps FALLBACK.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.ui.viewModel.extraction.ToolWindowEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorEP
import com.intellij.ui.viewModel.extraction.ToolWindowExtractorMode
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor
import com.intellij.ui.viewModel.extraction.ViewModelToolWindowFactory
import com.jetbrains.rdserver.core.GuestAppSession
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class BackendToolWindowModeProviderTest {
  private val alice = ClientId("alice")

  private fun boot(unattended: Boolean) {
    System.setProperty("rdserver.unattended", unattended.toString())
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0").clientSessions.registerSession(GuestAppSession(alice))
  }

  @AfterEach
  fun clearMode() {
    System.clearProperty("rdserver.unattended")
  }

  @Test
  fun `each tool window's mode comes from its registrations, else from the host's mode`() {
    boot(false)
    // This registration fixes Terminal's mode to MIRROR.
    ToolWindowExtractorEP.EP_NAME.registerExtension(ToolWindowExtractorEP("Terminal", ToolWindowExtractorMode.MIRROR))
    // This extractor applies only to the Run window and only for alice, and answers DISABLE.
    ToolWindowViewModelExtractor.EP_NAME.registerExtension(object : ToolWindowViewModelExtractor {
      override val mode = ToolWindowExtractorMode.DISABLE

      override fun isApplicable(toolWindowId: String, clientId: ClientId) = toolWindowId == "Run" && clientId == alice
    })
    // A Services window whose factory is a ViewModelToolWindowFactory resolves to PER_CLIENT.
    ToolWindowEP.EP_NAME.registerExtension(ToolWindowEP("Services", object : ViewModelToolWindowFactory {}))

    val provider = BackendToolWindowModeProvider
    // With no window id, the mode is DISABLE.
    assertEquals(ToolWindowExtractorMode.DISABLE, provider.getBackendToolWindowMode(null, alice))
    assertEquals(ToolWindowExtractorMode.MIRROR, provider.getBackendToolWindowMode("Terminal", alice))
    assertEquals(ToolWindowExtractorMode.DISABLE, provider.getBackendToolWindowMode("Run", alice))
    assertEquals(ToolWindowExtractorMode.PER_CLIENT, provider.getBackendToolWindowMode("Services", alice))
    // Project matches none of the registrations, so outside unattended mode it gets FALLBACK.
    assertEquals(ToolWindowExtractorMode.FALLBACK, provider.getBackendToolWindowMode("Project", alice))

    // Booting again with the property set to true switches to unattended mode before the last two
    // checks.
    boot(true)
    assertEquals(ToolWindowExtractorMode.PROJECTOR_STEALING, provider.getBackendToolWindowMode("Project", alice))
    // Bob has no registered session, so he still gets FALLBACK.
    assertEquals(ToolWindowExtractorMode.FALLBACK, provider.getBackendToolWindowMode("Project", ClientId("bob")))
  }
}
