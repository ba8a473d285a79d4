/*
 * Provides a per-guest project-view service. select packs its arguments into a Selection and fires
 * it on the selected signal. Subscribers to that signal receive each selection.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.GuestProjectSession

// A guest's project view: the host selects elements in it
class BackendProjectViewHost(private val session: GuestProjectSession) {
  data class Selection(val place: String, val element: PsiElement, val file: VirtualFile?, val requestFocus: Boolean)

  val selected = Signal<Selection>()

  /**
   * Reaches only the current subscribers; with none, the selection is dropped.
   */
  fun select(place: String, element: PsiElement, file: VirtualFile?, requestFocus: Boolean) = selected.fire(Selection(place, element, file, requestFocus))

  companion object {
    /**
     * A session that is not a GuestProjectSession makes this cast throw ClassCastException.
     */
    fun getInstance(session: ClientProjectSession): BackendProjectViewHost =
      ClientId.withClientId(session.clientId) { (session as GuestProjectSession).project.getService(BackendProjectViewHost::class.java) }
  }
}
