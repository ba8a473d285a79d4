/*
 * Checks that the tests-content host forwards a host-side test run to a guest's tests model. The
 * test advises every event signal of the model, binds the model to alice's host, publishes a run
 * on the project message bus's TEST_STATUS topic, waits for the application queue to reach a
 * marker, and then compares the recorded lines in order.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.GuestProjectSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

class BackendTestsContentHostTest {
  @Test
  fun `a host's test run reaches the guest's tests view under the guest's client id`() {
    val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
    val project = Project(Path.of("."))
    val session = GuestProjectSession(ClientId("alice"), project).also { project.clientSessions.registerSession(it) }
    val model = TestsRunContentModel()
    val seen = CopyOnWriteArrayList<String>()
    val lifetime = LifetimeDefinition()
    // Recording ClientId.current shows the start event is delivered under alice's id, not the
    // host's.
    model.onTestingStarted__.advise(lifetime) { seen += "${ClientId.current.value} started" }
    model.onSuiteStarted__.advise(lifetime) { seen += "suite ${it.name}" }
    model.onTestFinished__.advise(lifetime) { seen += "finished ${it.serialId} in ${it.duration}" }
    model.onTestFailed__.advise(lifetime) { seen += "failed ${it.error} ${it.isError}" }
    model.onTestIgnored__.advise(lifetime) { seen += "ignored ${it.serialId}" }
    model.onTestOutput__.advise(lifetime) { seen += "out ${it.type} ${it.text}" }
    model.onUncapturedOutput__.advise(lifetime) { seen += "uncaptured ${it.type} ${it.text}" }
    model.onTestingFinished__.advise(lifetime) { seen += "done" }
    // All subscriptions exist before binding and publishing, so no forwarded event is missed.
    BackendTestsContentHost.getInstance(session).bindWithModel(lifetime, model)

    val root = SMTestProxy.SMRootTestProxy()
    val suite = SMTestProxy("MathTest", "java:suite://MathTest")
    // The passing test finishes in 12. The failing test carries an error message plus expected and
    // actual values. The ignored test has a reason.
    val passing = SMTestProxy("adds", null).apply { setFinished(12) }
    val failing = SMTestProxy("divides", null).apply { errorMessage = "by zero"; expectedMessage = "1"; actualMessage = "0" }
    val ignored = SMTestProxy("later", null).apply { setIgnored("not yet") }
    with(project.messageBus.syncPublisher(SMTRunnerEventsListener.TEST_STATUS)) {
      onTestingStarted(root)
      onSuiteStarted(suite)
      onTestFinished(passing)
      onTestFailed(failing)
      // The failing test gets both a failed and a finished event. Its duration comes through as 0
      // because setFinished was never called on it.
      onTestFinished(failing)
      onTestIgnored(ignored)
      // In the model, this output event's type comes through as 1 and the STDERR line's type as 0,
      // as the expected list records.
      onTestOutput(passing, TestOutputEvent("1 + 1", true))
      onUncapturedOutput(root, "warning", ProcessOutputType.STDERR)
      onTestingFinished(root)
    }
    // The latch opens when a runnable queued after the publishes runs, so the list is read only
    // once the application queue has reached that point.
    val drained = CountDownLatch(1)
    app.invokeLater({ drained.countDown() })
    drained.await()

    // The failed line shows the error message and isError as true.
    assertEquals(listOf("alice started", "suite MathTest", "finished ${passing.serialId} in 12", "failed by zero true",
                        "finished ${failing.serialId} in 0",
                        "ignored ${ignored.serialId}", "out 1 1 + 1", "uncaptured 0 warning", "done"), seen)
  }
}
