/*
 * Tests which credential stores the manager offers and which it picks as the default, depending on
 * the unattended flag and a settings file in a temporary directory. manager sets both properties,
 * writes the file only when a setting is given, and boots the application before returning the
 * manager.
 */
package com.jetbrains.rdserver.credentialStore

import com.intellij.credentialStore.CredentialStoreManager
import com.intellij.credentialStore.ProviderType
import com.intellij.openapi.application.Application
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class BackendCredentialStoreManagerTest {
  @TempDir
  lateinit var settings: Path

  private fun manager(unattended: Boolean, setting: String?): CredentialStoreManager {
    System.setProperty("rdserver.unattended", unattended.toString())
    System.setProperty("rdserver.os.settings", settings.toString())
    // The settings file's name and keys are hidden strings, read as ""
    setting?.let { Files.writeString(settings.resolve(".properties"), "=$it\n") }
    Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    return CredentialStoreManager.getInstance()
  }

  @AfterEach
  fun clear() {
    System.clearProperty("rdserver.unattended")
    System.clearProperty("rdserver.os.settings")
  }

  @Test
  fun `a normal host keeps its own stores and an unattended one takes the OS settings`() {
    val normal = manager(false, "MEMORY_ONLY")
    // With unattended false, the setting is ignored: every provider type is offered and KEYCHAIN
    // is the default.
    assertEquals(ProviderType.entries, normal.availableProviders())
    assertEquals(ProviderType.KEYCHAIN, normal.defaultProvider())

    val unattended = manager(true, "MEMORY_ONLY")
    // Unattended with MEMORY_ONLY uses that store and offers no providers to choose from.
    assertEquals(ProviderType.MEMORY_ONLY, unattended.defaultProvider())
    assertEquals(emptyList<ProviderType>(), unattended.availableProviders())
  }

  @Test
  fun `an unattended host without settings falls back to KeePass, and two stores can't be a default`() {
    val unset = manager(true, null)
    assertEquals(ProviderType.KEEPASS, unset.defaultProvider())
    assertEquals(ProviderType.entries, unset.availableProviders())

    val twoStores = manager(true, "KEEPASS,MEMORY_ONLY")
    // Two comma-separated stores boot without error. Only asking for the default throws
    // IllegalArgumentException.
    assertThrows<IllegalArgumentException> { twoStores.defaultProvider() }
  }
}
