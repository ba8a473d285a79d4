/*
 * Reacts to session status values. Only FREE_SESSION sets up a chain that maps the result of the
 * model's g() through IdleTimeoutPredicate and passes each mapped value to IdleListener.
 */
package com.jetbrains.rdserver.connection

import com.jetbrains.codeWithMe.model.CWMSessionStatus
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.map

internal class FreeSessionHandler(internal val tracker: ProjectSessionTracker, internal val codeWithMeModel: com.jetbrains.rd.platform.codeWithMe.g.z) :
    (Lifetime, CWMSessionStatus?) -> Unit {
    override fun invoke(p1: Lifetime, p2: CWMSessionStatus?) {
        handleSessionStatus(p1,p2)
    }

    fun handleSessionStatus(lifetime: Lifetime, status: CWMSessionStatus?) {
        if (status == CWMSessionStatus.FREE_SESSION) {
            val view = codeWithMeModel.g()
            // The subscription is bound to the given lifetime, so it ends when that lifetime ends;
            // a null or any other status subscribes nothing.
            view.map(IdleTimeoutPredicate(this)).advise(lifetime, IdleListener(this))
        }
    }
}
