// Stand-in for the host IDE's password-store manager: the stores it offers and its default, replaceable through the descriptor.
package com.intellij.credentialStore

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.SystemInfo

enum class ProviderType { MEMORY_ONLY, KEYCHAIN, KEEPASS }

interface CredentialStoreManager {
  fun availableProviders(): List<ProviderType>

  fun defaultProvider(): ProviderType

  companion object {
    fun getInstance(): CredentialStoreManager = ApplicationManager.getApplication().getService(CredentialStoreManager::class.java)
  }
}

open class CredentialStoreManagerImpl : CredentialStoreManager {
  override fun availableProviders(): List<ProviderType> = ProviderType.entries.toList()

  override fun defaultProvider(): ProviderType = if (SystemInfo.isWindows) ProviderType.KEEPASS else ProviderType.KEYCHAIN
}
