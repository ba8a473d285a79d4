/*
 * Extends the document-level contributor to an editor's own markup model and adds lookup of its
 * highlighters by id.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeMarker
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime

// Synchronizes an editor's own markup to one guest
class BackendEditorMarkupModelContributor(project: Project, lifetime: Lifetime, val editor: Editor, extensions: List<MarkupModelExtension>) :
    BackendMarkupModelContributor(project, lifetime, editor.document, editor.markupModel, extensions) {

    /**
     * A linear search over the editor's highlighters; null when none has the id.
     */
    fun getRangeMarker(id: Long): RangeMarker? = storage.allRegistered.find { it.id == id }
}
