/*
 * Bundles host, user, port, token, mode, path and two flags into one immutable value with
 * generated equality and copy.
 */
package com.jetbrains.rdserver.binding

import com.jetbrains.codeWithMe.session.ConnectionMode

/**
 * All fields except secure and enabled may be null.
 */
data class ConnectionParams(
    val host: String?,
    val user: String?,
    val port: Int?,
    val token: String?,
    val mode: ConnectionMode?,
    val secure: Boolean,
    val enabled: Boolean,
    val path: String?,
) {
}
