/*
 * Adapts the forbidden-action check to a Predicate over filter providers, binding one guest
 * session, requested id and chosen action so each provider can be tested in turn.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rdserver.core.GuestProjectSession
import java.util.function.Predicate

internal class ActionFilter(private val session: GuestProjectSession, private val actionId: String, private val action: AnAction) : Predicate<ActionFilterProvider> {
  override fun test(provider: ActionFilterProvider) = BackendActionExecutorDelegate.isActionForbidden(provider, session, actionId, action = action)
}
