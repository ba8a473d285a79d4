/*
 * Keeps a project-level registry that maps protocol document ids to host documents. bindDocument
 * adds an entry that lasts as long as a given lifetime. Both lookups read that map. applyChange
 * uses the id lookup to apply a guest's text replacement, and patches read a bound document's id
 * and version from it. getInstance(session) fetches the service while the guest's client id is
 * current.
 */
package com.jetbrains.rdserver.document

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdDocumentChange
import com.jetbrains.rd.ide.model.RdDocumentChangeBase
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.concurrent.ConcurrentHashMap

// The documents a guest has open, each by its protocol id
class BackendDocumentHost(session: GuestProjectSession) {
  /**
   * Holds one synchronizer per id; binding an id that is already bound replaces the earlier entry.
   */
  private val synchronizers = ConcurrentHashMap<RdDocumentId, DocumentSynchronizer>()

  class DocumentSynchronizer(val documentId: RdDocumentId, val document: Document) {
    // Recomputed on every read from the document's modification stamp; for example, a stamp of 42
    // gives RdDocumentVersion(42).
    val version: RdDocumentVersion
      get() = RdDocumentVersion(document.modificationStamp)
  }

  fun bindDocument(lifetime: Lifetime, documentId: RdDocumentId, document: Document) {
    val synchronizer = DocumentSynchronizer(documentId, document)
    synchronizers[documentId] = synchronizer
    // The two-argument remove drops the entry only while it still maps to this synchronizer, so a
    // stale lifetime ending after a rebind keeps the newer binding.
    lifetime.onTermination { synchronizers.remove(documentId, synchronizer) }
  }

  fun tryGetSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = synchronizers[documentId]

  /**
   * Scans every bound synchronizer and compares documents by identity; returns null when the
   * document is not bound.
   */
  fun tryGetSynchronizer(document: Document): DocumentSynchronizer? = synchronizers.values.find { it.document === document }

  fun applyChange(change: RdDocumentChangeBase) {
    // Any other subtype of RdDocumentChangeBase throws ClassCastException here; after the cast,
    // change is smart-cast.
    change as RdDocumentChange
    // For example, start 4, end 7 and text "abc" replace the three characters at 4..7; an unbound
    // id is ignored.
    tryGetSynchronizer(change.documentId)?.document?.replaceString(change.start, change.end, change.text)
  }

  companion object {
    /**
     * The lookup runs with the guest's client id current, so the service lookup sees that guest.
     */
    fun getInstance(session: GuestProjectSession): BackendDocumentHost = ClientId.withClientId(session.clientId) { getInstance(session.project) }

    fun getInstance(project: Project): BackendDocumentHost = project.getService(BackendDocumentHost::class.java)
  }
}
