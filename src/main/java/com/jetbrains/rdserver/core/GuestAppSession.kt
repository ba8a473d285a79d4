package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession

// A guest's client session in the application
class GuestAppSession(override val clientId: ClientId) : ClientAppSession
