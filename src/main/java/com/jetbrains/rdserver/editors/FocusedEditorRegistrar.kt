/*
 * Callback that registers each non-null editor it receives with the caret synchronizer service as
 * the local client's, for the given lifetime.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime

internal class FocusedEditorRegistrar(
    private val service: MultiUserCaretSynchronizerProjectService
) : ((Lifetime, Editor?) -> Unit) {
    override fun invoke(editorLifetime: Lifetime, editor: Editor?) {
        if (editor == null) return
        service.register(editorLifetime, ClientId.localId, editor)
    }
}
