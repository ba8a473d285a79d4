package com.jetbrains.rdserver.core

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession

// A guest's client session in a project
class GuestProjectSession(override val clientId: ClientId) : ClientProjectSession
