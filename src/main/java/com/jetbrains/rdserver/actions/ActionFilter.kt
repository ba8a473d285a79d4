package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rdserver.core.GuestProjectSession
import kotlin.jvm.internal.Ref
import java.util.function.Predicate

internal class ActionFilter(private val session: GuestProjectSession, private val actionId: String, private val action: Ref.ObjectRef<AnAction>) : Predicate<ActionFilterProvider> {
  override fun test(it: ActionFilterProvider) = BackendActionExecutorDelegate.isActionForbidden(it, session, this.actionId, action = action.element)
}
