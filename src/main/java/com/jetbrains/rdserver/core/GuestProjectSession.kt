package com.jetbrains.rdserver.core

import com.intellij.codeInsight.hint.ParameterInfoModel
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.ide.model.uiautomation.UIAutomationInteractionModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ui.bindable.ActionFilterProvider
import com.jetbrains.rd.util.reactive.Property
import java.util.concurrent.CopyOnWriteArrayList

// A guest's client session in a project, with the guest's model of the project
class GuestProjectSession(override val clientId: ClientId, val project: Project) : ClientProjectSession {
  val solution = Solution()

  // The host's dialogs and popups the guest is shown
  val uiInteractionModel = UIAutomationInteractionModel()

  // The guest's filters of actions it may not run
  val actionFilters = CopyOnWriteArrayList<ActionFilterProvider>()

  // The parameter-info hint the guest is shown; null when hidden
  val parameterInfo = Property<ParameterInfoModel?>(null)

  val appSession: GuestAppSession
    get() = ClientSessionsManager.getAppSessions(false).first { it.clientId == clientId } as GuestAppSession
}
