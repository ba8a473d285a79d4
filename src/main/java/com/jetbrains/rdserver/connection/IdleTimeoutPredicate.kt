/*
 * Turns a millisecond count into a boolean for the mapped chain that FreeSessionHandler builds.
 */
package com.jetbrains.rdserver.connection

import java.util.concurrent.TimeUnit

internal class IdleTimeoutPredicate(internal val handler: FreeSessionHandler) : (Long?) -> Boolean {

    override fun invoke(p1: Long?): Boolean = isTimedOut(p1)

    fun isTimedOut(millis: Long?): Boolean {
        return if (millis == null) {
            false
        } else {
            // The conversion truncates, so 119999 ms counts as 1 minute.
            val minutes = TimeUnit.MILLISECONDS.toMinutes(millis)
            // The result is true while the whole minutes do not exceed the value returned by the
            // model's k().
            minutes <= handler.codeWithMeModel.k()
        }
    }

}
