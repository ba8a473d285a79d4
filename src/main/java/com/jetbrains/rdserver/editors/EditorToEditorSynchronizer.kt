/*
 * Makes one editor's caret follow another's. install first moves the follower to the lead's
 * offset. It then listens to the lead's caret until the lifetime ends, repeating that move on each
 * event. dump gives a one-line state.
 */
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.util.lifetime.Lifetime

// Keeps the follower's caret where the lead's is, while the lifetime lasts
internal class EditorToEditorSynchronizer(private val lead: EditorImpl, private val follow: EditorImpl, private val lifetime: Lifetime) {
    fun install() {
        // The initial move is needed because the listener reacts only to later caret events.
        follow.caretModel.moveToOffset(lead.caretModel.offset)
        lead.caretModel.addCaretListener(lifetime) { follow.caretModel.moveToOffset(lead.caretModel.offset) }
    }

    fun dump(): String = "${lead.clientId} -> ${follow.clientId}: caret ${lead.caretModel.offset}, alive ${lifetime.isAlive}"
}
