/*
 * Declares the extension point for handlers of guest requests of one type T. execute suspends and
 * may pass responses to the consumer.
 */
package com.jetbrains.rdserver.requests

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.core.GuestProjectSession

// Handles a guest's requests of one type
interface BackendAsyncRequestDelegate<T : Any> {
    suspend fun execute(session: GuestProjectSession, request: T, consumer: (RdResponse) -> Unit)

    companion object {
        // BackendRequestDispatcher picks from this list by the delegate's type argument.
        val EP_NAME = ExtensionPointName<BackendAsyncRequestDelegate<*>>("com.jetbrains.rdserver.asyncRequestDelegate")
    }
}
