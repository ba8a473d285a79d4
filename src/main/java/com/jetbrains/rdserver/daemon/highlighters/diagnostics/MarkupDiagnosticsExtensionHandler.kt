/*
 * Answers two diagnostic requests about a markup model by reading the contributor's registered
 * highlighters. One returns full highlighter models; the other returns only their ids, the count
 * and the current document version. Both handlers are installed when consume runs, and only if the
 * contributor has the diagnostics extension.
 */
package com.jetbrains.rdserver.daemon.highlighters.diagnostics

import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.HighlighterIdList
import com.jetbrains.rd.ide.model.HighlighterList
import com.jetbrains.rd.ide.model.HighlighterModel
import com.jetbrains.rd.ide.model.MarkupDiagnostics
import com.jetbrains.rd.ide.model.MarkupDumpInfo
import com.jetbrains.rd.ide.model.MarkupModelExtension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.daemon.BackendMarkupModelContributor
import com.jetbrains.rdserver.daemon.BackendProtocolMarkupModelExtensionHandler

class MarkupDiagnosticsExtensionHandler : BackendProtocolMarkupModelExtensionHandler {
  override fun consume(lifetime: Lifetime, extensions: List<MarkupModelExtension>, contributor: BackendMarkupModelContributor) {
    // Without the extension, consume returns before installing either handler.
    val diagnostics = contributor.getExtension(KEY) ?: return

    diagnostics.dumpAllHighlighters.set { _, _ ->
      val allHighlighters = contributor.storage.allRegistered
      val documentVersion = contributor.currentDocumentVersion()

      val highlighterModelsList = arrayListOf<HighlighterModel>()
      for (rangeMarker in allHighlighters) {
        // Markers for which createModel returns null are skipped, so the list can be shorter than
        // the registered set.
        val highlighterModel = contributor.createModel(rangeMarker, documentVersion) ?: continue
        highlighterModelsList.add(highlighterModel)
      }
      RdTask.fromResult(HighlighterList(highlighterModelsList))
    }

    diagnostics.dumpMarkupInfo.set { _, _ ->
      val allHighlighters = contributor.storage.allRegistered
      val highlighterIds = allHighlighters.mapTo(ArrayList(allHighlighters.size)) { rangeMarker -> rangeMarker.id }
      RdTask.fromResult(MarkupDumpInfo(
        HighlighterIdList(highlighterIds),
        highlighterIds.size,
        contributor.currentDocumentVersion()
      ))
    }
  }

  companion object {
    private val KEY = Key<MarkupDiagnostics>("")

    fun isDebugMode(contributor: BackendMarkupModelContributor): Boolean {
      val extension = contributor.getExtension(KEY) ?: return false
      // A missing extension, a missing property or an unset value all read as false.
      return extension.isDebugMode?.valueOrNull ?: false
    }
  }
}
