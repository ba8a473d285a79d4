package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import java.awt.Component

// How a converted model follows its component: the client it is for, whether the client's changes go back to the
// component, what runs around such a change, and which component takes it
data class TrackOptions(
    val clientId: ClientId? = null,
    val modelChangeTrack: Boolean = true,
    val beforeModelChange: (() -> Unit)? = null,
    val afterModelChange: (() -> Unit)? = null,
    val modelChangeComponentProvider: (() -> Component?)? = null
) {
    companion object {
        /**
         * A fresh default on each call: no client, tracking on, no hooks.
         */
        fun getInstance() = TrackOptions()

        // The options for the current client, unless they name one
        fun pinClientId(options: TrackOptions): TrackOptions = if (options.clientId != null) options else options.copy(clientId = ClientId.current)
    }
}
