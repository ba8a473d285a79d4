/*
 * Checks how a guest's project-view selection becomes action data, and how the IDE view and editor
 * timestamps behave for a guest. The fixture is directory src holding package directory pkg, which
 * holds a.txt. Module main is rooted at src in group app, and module other has no roots and is in
 * group lib. context builds a BackendActionDataContext from an action request whose selection is
 * the given files. Each data key is then read by its name, and the answer depends on the
 * selection, the modules and the guest's write permission.
 */
package com.jetbrains.rdserver.projectView.providers

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.impl.ModuleGroup
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.Application
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.CaretTimestampModel
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdOffset
import com.jetbrains.rd.ide.model.RdRange
import com.jetbrains.rd.ide.model.RdSelection
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.actions.ActionTimestampSet
import com.jetbrains.rdserver.actions.BackendActionDataContext
import com.jetbrains.rdserver.actions.TimestampUpgradeResult
import com.jetbrains.rdserver.actions.timestamps.CaretTimestamp
import com.jetbrains.rdserver.actions.timestamps.EditorTimestamp
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.fileEditors.openAs
import com.jetbrains.rdserver.permissions.impl.PermissionManagerImpl
import com.jetbrains.rdserver.projectView.BackendIdeView
import com.jetbrains.rdserver.projectView.BackendProjectViewHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class BackendProjectViewDataProviderTest {
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val project = Project(Path.of("."))
  private val alice = ClientId("alice")
  private val session = GuestProjectSession(alice, project)
  private val root = VirtualFile("src", isDirectory = true)
  private val pkg = VirtualFile("pkg", parent = root, isDirectory = true)
  private val file = VirtualFile("a.txt", "alpha", parent = pkg)

  init {
    app.clientSessions.registerSession(GuestAppSession(alice))
    project.clientSessions.registerSession(session)
    project.modules += Module("main", listOf(root), listOf("app"))
    project.modules += Module("other", emptyList(), listOf("lib"))
  }

  /**
   * Every request field except the selection is fixed, so each test varies only which files are
   * selected.
   */
  private fun context(vararg selection: VirtualFile) =
    BackendActionDataContext(session, RdCallActionRequest(1, "a", booleanArrayOf(), booleanArrayOf(), false, null, selection.toList()))

  @Test
  fun `a guest's project-view selection becomes the action's data, copy and paste only with write access`() {
    val data = context(file, pkg)
    val fileItem = PsiFile(project, file)
    // The PSI array keeps selection order, turning a file into a PsiFile and a directory into a
    // PsiDirectory.
    assertEquals(listOf(fileItem, PsiDirectory(project, pkg)), (data.getData(LangDataKeys.PSI_ELEMENT_ARRAY.name) as Array<*>).toList())
    assertEquals(listOf(file, pkg), (data.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY.name) as Array<*>).toList())
    // Both selected items appear as project-view nodes among the navigatables.
    assertEquals(2, (data.getData(CommonDataKeys.NAVIGATABLE_ARRAY.name) as Array<*>).count { it is ProjectViewNode<*> })
    // The paste target is pkg whether the selection is [file, pkg] or only the file, because a
    // selected file yields its parent directory.
    assertEquals(PsiDirectory(project, pkg), data.getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT.name))
    assertEquals(PsiDirectory(project, pkg), context(file).getData(LangDataKeys.PASTE_TARGET_PSI_ELEMENT.name))
    // The module is main because its root src contains the selection. other has no roots, so it
    // cannot match.
    assertEquals("main", (data.getData(PlatformCoreDataKeys.MODULE.name) as Module).name)
    // The module group array holds main's group path ["app"].
    assertEquals(listOf(ModuleGroup(listOf("app"))), (data.getData(ModuleGroup.ARRAY_DATA_KEY.name) as Array<*>).toList())
    // The IDE view's directories hold pkg alone: the selected file contributes no second
    // directory.
    assertEquals(listOf(PsiDirectory(project, pkg)), (data.getData(LangDataKeys.IDE_VIEW.name) as BackendIdeView).getDirectories().toList())

    // Under alice, the copy provider is null before she has write access. Once alice is added as a
    // file writer, the paste provider becomes a BackendCopyPasteDelegator.
    ClientId.withClientId(alice) {
      assertNull(data.getData(PlatformDataKeys.COPY_PROVIDER.name))
      project.getService(PermissionManagerImpl::class.java).fileWriters += alice
      assertTrue(data.getData(PlatformDataKeys.PASTE_PROVIDER.name) is BackendCopyPasteDelegator)
    }
  }

  @Test
  fun `the IDE view selects an element in the guest's project view and opens a file`() {
    val selected = mutableListOf<String>()
    // Each selection the host pushes is recorded as "place file".
    BackendProjectViewHost.getInstance(session).selected.advise(Lifetime.Eternal) { selected += "${it.place} ${it.file}" }
    val view = context(file).getData(LangDataKeys.IDE_VIEW.name) as BackendIdeView
    ClientId.withClientId(alice) {
      view.selectElement(PsiDirectory(project, pkg))
      view.selectElement(PsiFile(project, file))
    }
    // Both the directory and the file are selected through the same BackendIdeView.selectPlace.
    assertEquals(listOf("${BackendIdeView.selectPlace} pkg", "${BackendIdeView.selectPlace} a.txt"), selected)
  }

  @Test
  fun `an editor timestamp fails without the guest's carets or its editor`() {
    // openAs opens the file as alice and hands back the text control id that the timestamp refers
    // to.
    val editorId = openAs(session, file).second
    // The set's timestamp holds one caret at offset 2 with selection 1..3 on the guest's editor.
    val timestamp = EditorTimestamp(editorId, project, listOf(CaretTimestamp(CaretTimestampModel(RdOffset(2), RdSelection(RdRange(1, 3))))))
    val set = ActionTimestampSet(listOf(timestamp))

    ClientId.withClientId(alice) {
      // The same editor with no carets fails to upgrade against a set that has carets.
      assertTrue(EditorTimestamp(editorId, project, emptyList()).upgrade(set) is TimestampUpgradeResult.Failure)
      // An id with no open editor fails as well.
      assertTrue(EditorTimestamp(TextControlId("gone"), project, emptyList()).upgrade(set) is TimestampUpgradeResult.Failure)
    }
  }
}
