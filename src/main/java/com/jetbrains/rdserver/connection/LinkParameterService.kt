package com.jetbrains.rdserver.connection

import com.intellij.openapi.application.ApplicationManager
import java.util.UUID

class LinkParameterService {
    // Names this run of the host in its join links
    private val parameter = UUID.randomUUID().toString()

    /**
     * The value is the same for the whole run, so a restart gives new links.
     */
    fun linkParameter(): String = parameter

    companion object {
        fun getInstance(): LinkParameterService = ApplicationManager.getApplication().getService(LinkParameterService::class.java)
    }
}
