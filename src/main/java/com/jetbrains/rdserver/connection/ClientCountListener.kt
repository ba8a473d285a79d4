/*
 * Listens for changes to a client-keyed user map and writes the map's size, less one, into the
 * host's clientCount after each event.
 */
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IViewableMap

internal class ClientCountListener(internal val host: HostLimitService, internal val map: IViewableMap<ClientId, RdUserModel>) :
    (IViewableMap.Event<ClientId, RdUserModel>) -> Unit {

    override fun invoke(event: IViewableMap.Event<ClientId, RdUserModel>) {
        updateClientCount(event)
    }

    fun updateClientCount(event: IViewableMap.Event<ClientId, RdUserModel>) {
        // The count comes from the map rather than the event, so three entries give 2 and an empty
        // map gives -1.
        host.clientCount.value = map.size - 1
    }
}
