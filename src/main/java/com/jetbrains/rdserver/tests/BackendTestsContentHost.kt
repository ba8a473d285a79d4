package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestProjectSession

// Mirrors the host's test runs to a guest's tests view
class BackendTestsContentHost(val session: GuestProjectSession) {
    // The test run's events reach the model while the lifetime lasts
    fun bindWithModel(lifetime: Lifetime, testsRunContentModel: TestsRunContentModel) =
        session.project.messageBus.subscribe(lifetime, SMTRunnerEventsListener.TEST_STATUS, TestsRunContentListener(this, testsRunContentModel))

    companion object {
        // Looked up under the guest's client id. Each bindWithModel call adds its own listener, so
        // binding twice sends every event twice.
        fun getInstance(session: GuestProjectSession): BackendTestsContentHost =
            ClientId.withClientId(session.clientId) { session.project.getService(BackendTestsContentHost::class.java) }
    }
}
