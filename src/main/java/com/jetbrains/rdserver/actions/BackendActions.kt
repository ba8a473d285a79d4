package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction

// No candidate of a guest's action can run
class NotResolvedAction : AnAction()

// A candidate that the guest runs itself
class BackendExecuteLocalAction(val actionId: String) : AnAction()

// The state a guest's action was taken against no longer holds
class TimestampUpgradeFailedException(val result: TimestampUpgradeResult) : RuntimeException(result.toString())
