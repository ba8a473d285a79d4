package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.util.lifetime.Lifetime

internal class MultiUserCaretSynchronizerProjectServiceHandleHost2(
    private val service: MultiUserCaretSynchronizerProjectService
) : ((Lifetime, Editor?) -> Unit) {
    override fun invoke(editorLt: Lifetime, editor: Editor?) {
        if (editor == null) return
        service.register(editorLt, ClientId.localId, editor)
    }
}
