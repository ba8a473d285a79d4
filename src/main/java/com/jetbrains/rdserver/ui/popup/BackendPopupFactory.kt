/*
 * Overrides chooser creation so that, when an open project has a guest session, the chooser is
 * built on that guest's UI interaction model; otherwise the platform's builder is used.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.popup.IPopupChooserBuilder
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.Vector
import javax.swing.JList

// A chooser popup made for a guest is shown to the guest
class BackendPopupFactory : JBPopupFactory() {
  override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> {
    // The first open project with a guest session decides, so with several guests the chooser goes
    // to that project's guest alone.
    val session = ProjectManager.getInstance().openProjects.firstNotNullOfOrNull { ClientSessionsManager.getProjectSession(it) as? GuestProjectSession }
      ?: return super.createPopupChooserBuilder(list)
    // The items are copied into a Vector for the JList constructor.
    return BackendBePopupChooserBuilder(session.uiInteractionModel, JList(Vector(list)))
  }
}
