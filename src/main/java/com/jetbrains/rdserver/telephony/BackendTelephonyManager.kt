/*
 * Provides a project service holding one reactive flag, false at first, that tells whether
 * telephony is on.
 */
package com.jetbrains.rdserver.telephony

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.Property

class BackendTelephonyManager {
    val isTelephonyEnabled = Property(false)

    companion object {
        fun getInstance(project: Project): BackendTelephonyManager = project.getService(BackendTelephonyManager::class.java)
    }
}
