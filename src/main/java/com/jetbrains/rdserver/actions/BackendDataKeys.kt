package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.DataKey
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection

object BackendDataKeys {
  // For each candidate of a composite action: whether the host runs it, and whether the guest has it enabled
  val DELEGATING_MASK = DataKey<BooleanArray>("backend.delegatingMask")
  val ENABLED_MASK = DataKey<BooleanArray>("backend.enabledMask")
  /**
   * This is null when the guest sent no selection.
   */
  val PROJECT_VIEW_SELECTION = DataKey<BackendProjectViewSelection>("backend.projectViewSelection")
}
