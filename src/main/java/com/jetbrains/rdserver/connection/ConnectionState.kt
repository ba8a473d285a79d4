/*
 * The two states a guest's handshake can report.
 */
package com.jetbrains.rdserver.connection

enum class ConnectionState {
    CONNECTED,
    DISCONNECTED
}
