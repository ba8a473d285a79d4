package com.jetbrains.rdserver.daemon

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

// Synchronizes a document's markup to one guest, with the protocol extensions the guest's markup model has
open class BackendMarkupModelContributor(
    project: Project,
    lifetime: Lifetime,
    val document: Document,
    markupModel: MarkupModel,
    val extensions: List<MarkupModelExtension>
) {
    val suppressor = Suppressor()
    val storage = Storage(markupModel)

    init {
        // Handlers run inside the constructor, so a subclass's own properties are not yet set when
        // they receive this.
        BackendProtocolMarkupModelExtensionHandler.EP_NAME.getExtensions(project).forEach { it.consume(lifetime, extensions, this) }
    }

    // The extension of the key's type, when the guest's model has one
    inline fun <reified T : MarkupModelExtension> getExtension(key: Key<T>): T? = extensions.filterIsInstance<T>().firstOrNull()

    /**
     * The modification stamp serves as the version.
     */
    fun currentDocumentVersion(): Long = document.modificationStamp

    /**
     * This is null once the marker is invalid, for example after its text is deleted.
     */
    fun createModel(rangeMarker: RangeMarker, version: Long): HighlighterModel? =
        if (rangeMarker.isValid) HighlighterModel(rangeMarker.id, rangeMarker.startOffset, rangeMarker.endOffset, version) else null

    // The highlighters synchronized to the guest
    class Storage(private val markupModel: MarkupModel) {
        val allRegistered: List<RangeMarker>
            get() = markupModel.allHighlighters
    }

    // Markup is not synchronized while any reason to suppress it lasts
    class Suppressor {
        private val reasons = CopyOnWriteArrayList<String>()

        val isSuppressed: Boolean
            get() = reasons.isNotEmpty()

        fun suppress(lifetime: Lifetime, reason: String) {
            // Each call adds one entry, so the same reason given twice lifts only when both
            // lifetimes have ended.
            reasons += reason
            lifetime.onTermination { reasons -= reason }
        }
    }
}
