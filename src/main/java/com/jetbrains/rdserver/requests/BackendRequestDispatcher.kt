package com.jetbrains.rdserver.requests

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdserver.core.GuestProjectSession
import java.lang.reflect.ParameterizedType

// Hands a guest's request to the delegate registered for the request's type
object BackendRequestDispatcher {
    /**
     * Reads T from the delegate class's own interface list. This fails if the class does not name
     * BackendAsyncRequestDelegate directly with a class argument.
     */
    private fun BackendAsyncRequestDelegate<*>.requestType(): Class<*> =
        javaClass.genericInterfaces.filterIsInstance<ParameterizedType>()
            .first { it.rawType == BackendAsyncRequestDelegate::class.java }.actualTypeArguments[0] as Class<*>

    // The request is handled under the guest's client id
    @Suppress("UNCHECKED_CAST")
    suspend fun execute(session: GuestProjectSession, request: Any, consumer: (RdResponse) -> Unit) {
        // The first delegate whose type fits wins, so order matters when types overlap. No match
        // throws NoSuchElementException.
        val delegate = BackendAsyncRequestDelegate.EP_NAME.extensionList.first { it.requestType().isInstance(request) }
        ClientId.withClientId(session.clientId) { (delegate as BackendAsyncRequestDelegate<Any>).execute(session, request, consumer) }
    }
}
