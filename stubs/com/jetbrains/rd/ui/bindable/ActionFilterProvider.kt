// Stand-in for the framework's action filter: the actions a guest may not run.
package com.jetbrains.rd.ui.bindable

class ActionFilterProvider(private val forbiddenActionIds: Set<String>) {
  fun isForbidden(actionId: String) = actionId in forbiddenActionIds
}
