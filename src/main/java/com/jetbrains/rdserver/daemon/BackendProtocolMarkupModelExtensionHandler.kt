/*
 * An extension point for handlers of markup model protocol extensions.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

// Serves the protocol extensions of a guest's markup model
interface BackendProtocolMarkupModelExtensionHandler {
    /**
     * Each contributor calls every registered handler once, as it is made, with its own lifetime
     * and extensions.
     */
    fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor)

    companion object {
        val EP_NAME = ExtensionPointName<BackendProtocolMarkupModelExtensionHandler>("com.jetbrains.rdserver.markupModelExtensionHandler")
    }
}
