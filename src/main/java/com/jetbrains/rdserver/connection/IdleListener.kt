package com.jetbrains.rdserver.connection

import com.jetbrains.codeWithMe.model.CWMSessionStatus

// Stops the free session once its time is up
internal class IdleListener(internal val handler: FreeSessionHandler) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        // Only true stops the session, and false leaves the status as it is.
        if (p1) handler.codeWithMeModel.z().set(CWMSessionStatus.FREE_SESSION_STOPPED)
    }
}
