/*
 * Relays test-runner events from the SM test framework to a remote model. Each event override
 * packs its arguments into a small private action object and schedules it through
 * doLaterWithClientId. When the action later runs on the EDT, it reads the proxy's properties and
 * fires the matching signal on testsRunContentModel. Because those properties are read when the
 * action runs and not when the event arrives, the values sent describe the proxy's state at that
 * moment. The overloads that take no node ids delegate to the node-id variants and pass null.
 */
package com.jetbrains.rdserver.tests

import com.intellij.codeWithMe.ClientId
import com.intellij.execution.process.ProcessOutputType
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Key
import com.jetbrains.codeWithMe.model.*
import com.jetbrains.rd.platform.codeWithMe.tests.sm.SMTestFrameworkProtocolUtil

class TestsRunContentListener internal constructor(private val host: BackendTestsContentHost,
    private val testsRunContentModel: TestsRunContentModel) : SMTRunnerEventsAdapter() {

    // Runs the action later on the EDT, on behalf of the session's client
    private fun doLaterWithClientId(action: () -> Unit) {
        // The session's client id is current only around the invokeLater call itself, so the
        // action is queued on that client's behalf; host.session must be available whenever any
        // event arrives.
        ClientId.withClientId(host.session.clientId) {
            ApplicationManager.getApplication().invokeLater(action)
        }
    }

    /**
     * Used by the node-added, tree-started and test-started actions; RootPresentationAddedAction
     * forwards its rootLocation without this encoding.
     */
    private fun encodeProtocolLocationUrl(suite: SMTestProxy) : String {
        return SMTestFrameworkProtocolUtil.encodeLocationUrl(suite.locationUrl) 
    }

    /**
     * Holds the callback's arguments until the EDT runs it; testProxy is kept by reference, so its
     * name, presentation and location are read at invoke time.
     */
    private class SuiteTreeNodeAddedAction(private val listener: TestsRunContentListener, private val testProxy: SMTestProxy, private val isSuite: Boolean, private val parentNodeId: String?, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            // The proxy's serialId is the key that ties every later event for this node together
            // on the model side, alongside the optional framework node ids.
            listener.testsRunContentModel.onSuiteTreeNodeAdded__.fire(SuiteTreeNodeAdded(
                testProxy.serialId,
                nodeId,
                parentNodeId,
                isSuite,
                testProxy.name,
                testProxy.getPresentation(),
                listener.encodeProtocolLocationUrl(testProxy)))
        }
    }

    override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {
        // A null proxy is dropped without scheduling anything, so the model never receives that
        // node.
        if (testProxy != null) {
            doLaterWithClientId(SuiteTreeNodeAddedAction(this, testProxy, isSuite, parentNodeId, nodeId))
        }
    }

    override fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {
        // Same null guard as for added nodes: a null suite produces no SuiteTreeStarted event.
        if (suite != null) {
            doLaterWithClientId(SuiteTreeStartedAction(this, suite, parentNodeId, nodeId))
        }

    } 

    private class SuiteTreeStartedAction(private val listener: TestsRunContentListener, private val suite: SMTestProxy, private val parentNodeId: String?, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            // The fifth constructor argument is always an empty string here, whereas
            // SuiteStartedAction sets its hint to null.
            listener.testsRunContentModel.onSuiteTreeStarted__.fire(SuiteTreeStarted(
                suite.serialId,
                nodeId,
                parentNodeId,
                suite.name,
                "",
                listener.encodeProtocolLocationUrl(suite)))
        }
    }
 

    /**
     * Unlike the suite-tree callbacks above, rootProxy is non-null, so no guard is needed before
     * scheduling.
     */
    override fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {
        doLaterWithClientId(SuiteTreeEndedAction(this, rootProxy, suiteName))
    }

    private class SuiteTreeEndedAction(private val listener: TestsRunContentListener, private val rootProxy: SMTestProxy.SMRootTestProxy, private val suiteName: String) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onSuiteTreeEnded__.fire(SuiteTreeEnded(rootProxy.serialId, suiteName))
        }
    } 

    private class RootPresentationAddedAction(private val listener: TestsRunContentListener, private val testsRoot: SMTestProxy.SMRootTestProxy, private val rootName: String?, private val comment: String?, private val rootLocation: String?) : () -> Unit {
        override fun invoke() {
            // The presentation text is computed from the root proxy when the action runs; comment,
            // rootName and rootLocation pass through as received, any of them possibly null.
            listener.testsRunContentModel.onRootPresentationAdded__.fire(RootPresentationAdded(testsRoot.serialId, 
                    testsRoot.toPresentableText(), comment, rootName, rootLocation))
        }
    }

    override fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) {
        doLaterWithClientId(RootPresentationAddedAction(this, testsRoot, rootName, comment, rootLocation))
    }

    private class TestingStartedAction(private val listener: TestsRunContentListener, private val testsRoot: SMTestProxy.SMRootTestProxy) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestingStarted__.fire(TestingStarted(testsRoot.serialId)) 
        }
    }

    override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {
        doLaterWithClientId(TestingStartedAction(this, testsRoot))
    }
 
    /**
     * Both the node-id form and the plain form of onSuiteStarted end here and are scheduled
     * identically.
     */
    override fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {
        doLaterWithClientId(SuiteStartedAction(this, suite, parentNodeId, nodeId))
    }

    private class SuiteStartedAction(private val listener: TestsRunContentListener, private val suite: SMTestProxy, private val parentNodeId: String?, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            // Only serialId goes to the constructor; the remaining fields are assigned inside
            // apply before the event is fired.
            listener.testsRunContentModel.onSuiteStarted__.fire(SuiteStarted(suite.serialId)
                .apply {
                    // Inside apply, a bare nodeId would resolve to the event's own property, so
                    // the qualified this is needed to read the action's captured field.
                    this.nodeId = this@SuiteStartedAction.nodeId
                    this.parentNodeId = this@SuiteStartedAction.parentNodeId
                    name = suite.name
                    // The hint is always cleared for suite-start events.
                    hint = null
                    metainfo = suite.metainfo
                    // Tells the model whether this suite belongs to a dynamic test environment,
                    // read from the proxy at invoke time.
                    isDynamic = suite.isDynamicTestEnvironmentSuite
                })
        }
    }

    override fun onSuiteStarted(suite: SMTestProxy) {
        // The legacy overload carries no node ids, so the model receives null for both.
        onSuiteStarted(suite, null, null)
    }

    override fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {
        doLaterWithClientId(TestStartedAction(this, test, parentNodeId, nodeId))
    }

    private class TestStartedAction(private val listener: TestsRunContentListener, private val test: SMTestProxy, private val parentNodeId: String?, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestStarted__.fire(TestStarted(test.serialId)
                .apply {
                    this.nodeId = this@TestStartedAction.nodeId
                    this.parentNodeId = this@TestStartedAction.parentNodeId
                    name = test.name
                    metainfo = test.metainfo 
                    // Tests send their encoded location URL at start, the same encoding used for
                    // tree nodes.
                    locationUrl = listener.encodeProtocolLocationUrl(test)
                })
        }
    }

    override fun onTestStarted(test: SMTestProxy) {
        // Delegates with null ids, so legacy and node-id callbacks share one path.
        onTestStarted(test, null, null) 
    }

    override fun onTestFinished(test: SMTestProxy, nodeId: String?) {
        doLaterWithClientId(TestFinishedAction(this, test, nodeId))
    }

    private class TestFinishedAction(private val listener: TestsRunContentListener, private val test: SMTestProxy, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestFinished__.fire(
                TestFinished(test.serialId)
                    .apply {
                        this.nodeId = this@TestFinishedAction.nodeId
                        // A missing duration is sent as 0, so a test with no recorded time appears
                        // to have taken zero milliseconds.
                        duration = test.getDuration() ?: 0
                        metainfo = test.metainfo
                    })
        }
    }

    override fun onTestFinished(test: SMTestProxy) {
        onTestFinished(test, null)
    }

    override fun onTestFailed(test: SMTestProxy, nodeId: String?) {
        doLaterWithClientId(TestFailedAction(this, test, nodeId))
    }

    
    private class TestFailedAction(private val listener: TestsRunContentListener, private val test: SMTestProxy, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestFailed__.fire(
                TestFailed(test.serialId)
                    .apply {
                        this.nodeId = this@TestFailedAction.nodeId
                        // The proxy's magnitude is forwarded as the status value.
                        status = test.magnitude
                        ignored = test.isIgnored()
                        stacktrace = test.stacktrace
                        // Set from whether the failure is an output-comparison error, the case
                        // where expected and actual messages are meaningful.
                        isError = test.isOutputCompareTestError()                     
                        // Uses the event's ignored flag set just above: an ignored test reports
                        // its ignored comment, any other test reports its error message, and
                        // either one falls back to "" when null.
                        error = if(this.ignored) 
                        {test.ignoredComment ?: ""} 
                        else {test.errorMessage ?: ""}
                        expectedMessage = test.expectedMessage
                        actualMessage =  test.actualMessage
                        // Attachment paths come straight from the proxy and may be null when the
                        // failure has no diff file.
                        diffFilePath = test.attachmentFilePath
                        diffTempFilePath = test.attachmentTempFilePath
                        metainfo = test.metainfo
                    })
        }
    }

    override fun onTestFailed(test: SMTestProxy) {
        // Plain failure callbacks carry no node id, so nodeId is null.
        onTestFailed(test, null)
    }

    override fun onTestIgnored(test: SMTestProxy, nodeId: String?) {
        doLaterWithClientId(TestIgnoredAction(this, test, nodeId))
    }

    private class TestIgnoredAction(private val listener: TestsRunContentListener, private val test: SMTestProxy, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestIgnored__.fire(
                TestIgnored(test.serialId)
                    .apply {
                        this.nodeId = this@TestIgnoredAction.nodeId
                        // A null ignored comment becomes an empty string, matching the fallback
                        // used for failures.
                        error = test.ignoredComment ?: ""
                        stacktrace = test.stacktrace
                        metainfo = test.metainfo
                    })
        }
    }

    override fun onTestIgnored(test: SMTestProxy) {
        // Delegates with a null node id.
        onTestIgnored(test, null)
    }

    override fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {
        doLaterWithClientId(SuiteFinishedAction(this, suite, nodeId))
    }

    private class SuiteFinishedAction(private val listener: TestsRunContentListener, private val suite: SMTestProxy, private val nodeId: String?) : () -> Unit {
        override fun invoke() {
            // Only serialId and the optional nodeId are sent; the finished state itself is
            // conveyed by the signal used.
            listener.testsRunContentModel.onSuiteFinished__.fire(SuiteFinished(suite.serialId, 
                nodeId)) 
        }
    }

    override fun onSuiteFinished(suite: SMTestProxy) {
        // Legacy overload; the model gets a null node id.
        onSuiteFinished(suite, null)
    }

    override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
        doLaterWithClientId(TestingFinishedAction(this, testsRoot))
    }

    private class TestingFinishedAction(private val listener: TestsRunContentListener, private val testsRoot: SMTestProxy.SMRootTestProxy) : () -> Unit {
        override fun invoke() {
            // Closes the run for the root's serialId; it is queued after everything scheduled
            // before it.
            listener.testsRunContentModel.onTestingFinished__.fire(TestingFinished(testsRoot.serialId)) 
        }
    }

    override fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {
        doLaterWithClientId(TestOutputAction(this, event, proxy))
    }

    private class TestOutputAction(private val listener: TestsRunContentListener, private val event: TestOutputEvent, private val proxy: SMTestProxy) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onTestOutput__.fire(
                TestOutput(proxy.serialId, 
                    if (event.isStdOut) 1 else 0,
                    event.text)) 
        }
    }
 
    /**
     * Output not attributed to a test still goes out under the given proxy's serialId.
     */
    override fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {
        doLaterWithClientId(UncapturedOutputAction(this, type, text, proxy))
    }

    private class UncapturedOutputAction(private val listener: TestsRunContentListener, private val type: Key<*>, private val text: String, private val proxy: SMTestProxy) : () -> Unit {
        override fun invoke() {
            listener.testsRunContentModel.onUncapturedOutput__.fire(
                UncapturedOutput(proxy.serialId, 
                    if (ProcessOutputType.isStdout(type)) 1 else 0, 
                    text))
        }
    }
}
