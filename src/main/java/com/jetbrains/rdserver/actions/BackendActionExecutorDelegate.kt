/*
 * Handles a guest's call-action request by expanding a possibly composite id into candidate ids
 * and letting the composite provider choose one against the request's masks. Each branch answers
 * through the consumer once. Failed resolution, a forbidding filter or a local-execute action ends
 * with a response and nothing runs here. Otherwise ActionRunnable performs the action before
 * success is sent.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.actions.CompositeActionId
import com.jetbrains.rd.ide.model.RdCallActionRequest
import com.jetbrains.rd.ide.model.RdExecuteLocalActionResponse
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rdserver.core.GuestProjectSession
import com.jetbrains.rdserver.requests.BackendAsyncRequestDelegate

private val logger = Logger.getInstance(BackendActionExecutorDelegate::class.java)

// Runs a guest's action: resolves it among its candidates, checks it against the guest's filters and performs it
class BackendActionExecutorDelegate : BackendAsyncRequestDelegate<RdCallActionRequest> {
  // Bundles what ActionRunnable needs; the event is the same one already used to resolve the
  // action.
  internal class Execution(val request: RdCallActionRequest, val session: GuestProjectSession, val action: AnAction, val actionEvent: AnActionEvent)

  override suspend fun execute(session: GuestProjectSession, request: RdCallActionRequest, consumer: (RdResponse) -> Unit) {
    /**
     * The event carries the session and request data and is reused both for choosing among
     * candidates and for performing the action.
     */
    val event = AnActionEvent.createFromAnAction(NotResolvedAction(), null, "backend", BackendActionDataContext(session, request))
    /**
     * A non-composite id becomes a one-element list, e.g. "Foo" gives ["Foo"].
     */
    val candidates = CompositeActionId.from(request.actionId)?.actionIds ?: listOf(request.actionId)
    /**
     * A null resolution result is answered with a retry response rather than a failure.
     */
    val promotion = BackendCompositeActionProvider.resolve(candidates, event, request.delegatingMask, request.enabledMask)
      ?: return consumer(RdRetryResponse("stale state", request.id))
    val action = promotion.chosenAction ?: NotResolvedAction()
    when {
      action is NotResolvedAction -> consumer(RdFailureResponse("not resolved: ${request.actionId}", request.id))
      // Runs after resolution, so filters can match the chosen action's own id as well as the
      // requested one; any stops at the first provider that forbids.
      session.actionFilters.any(ActionFilter(session, request.actionId, action)::test) ->
        consumer(RdFailureResponse("forbidden: ${request.actionId}", request.id))
      // The forbidden check above also applies to actions the guest is told to execute locally.
      action is BackendExecuteLocalAction -> consumer(RdExecuteLocalActionResponse(action.actionId, request.id))
      else -> {
        logger.info("${session.clientId} runs ${request.actionId}")
        // run() is called directly, so success is sent only after actionPerformed returns.
        ActionRunnable(Execution(request, session, action, event)).run()
        consumer(RdSuccessResponse(request.id))
      }
    }
  }

  // Shared with ActionFilter, which calls this once for each filter provider.
  companion object {
    // Forbidden by the request's id or by the id of the action chosen for it
    fun isActionForbidden(provider: ActionFilterProvider, session: GuestProjectSession, actionId: String, action: AnAction): Boolean =
      provider.isForbidden(actionId) || ActionManager.getInstance().getId(action)?.let(provider::isForbidden) == true
  }
}
