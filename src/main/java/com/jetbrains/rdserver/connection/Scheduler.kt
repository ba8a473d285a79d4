package com.jetbrains.rdserver.connection

import com.intellij.openapi.application.ApplicationManager
import java.util.UUID

class Scheduler {
    // Names this run of the host in its join links
    private val parameter = UUID.randomUUID().toString()

    fun linkParameter(): String = parameter

    companion object {
        fun getInstance(): Scheduler = ApplicationManager.getApplication().getService(Scheduler::class.java)
    }
}
