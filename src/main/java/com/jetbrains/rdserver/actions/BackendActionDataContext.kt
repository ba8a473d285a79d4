/*
 * Builds the data context a guest's action runs with. It takes fixed values from the request, an
 * upgradable editor timestamp, and extension providers that may build on those values.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.actions.timestamps.CaretTimestamp
import com.jetbrains.rdserver.actions.timestamps.EditorTimestamp
import com.jetbrains.rdserver.core.GuestProjectSession

// What a guest's action sees: the state the guest saw, the request's own data, then the registered providers
class BackendActionDataContext(session: GuestProjectSession, request: RdCallActionRequest) : DataContext {
  private val provider: DataProvider

  init {
    val values = mapOf(
      CommonDataKeys.PROJECT.name to session.project,
      BackendDataKeys.DELEGATING_MASK.name to request.delegatingMask,
      BackendDataKeys.ENABLED_MASK.name to request.enabledMask,
      BackendDataKeys.PROJECT_VIEW_SELECTION.name to request.projectViewSelection?.let(::BackendProjectViewSelection)
    )
    // Answers only the four names above; a request with no project view selection answers null for
    // it.
    val parent = DataProvider { values[it] }
    // Holds at most one timestamp: the editor's, with its carets, when the request has one.
    val timestamps = ActionTimestampSet(listOfNotNull(request.editorTimestamp?.let { model ->
      EditorTimestamp(model.editorId, session.project, model.carets.map(::CaretTimestamp))
    }))
    // Extensions whose create returns null are left out.
    provider = CombinedDataProvider(timestamps, parent, BackendActionDataProvider.EP_NAME.extensionList.mapNotNull { it.create(parent) })
  }

  /**
   * Nothing is cached: each lookup of a timestamp's key upgrades it again and throws
   * TimestampUpgradeFailedException if it no longer holds.
   */
  override fun getData(dataId: String): Any? = provider.getData(dataId)
}
