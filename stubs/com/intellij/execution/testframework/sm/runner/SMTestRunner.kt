// Stand-in for the host IDE's SM test runner: test proxies of a run, and its events, published on the project's message bus.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.sm.runner.events.TestOutputEvent
import com.intellij.openapi.util.Key
import com.intellij.util.messages.Topic
import java.util.concurrent.atomic.AtomicInteger

open class SMTestProxy(val name: String, val locationUrl: String?) {
  val serialId = ids.incrementAndGet()
  var metainfo: String? = null
  var isDynamicTestEnvironmentSuite = false
  // A failed test's magnitude; 0 while nothing went wrong
  var magnitude = 0
  var stacktrace: String? = null
  var errorMessage: String? = null
  var ignoredComment: String? = null
  var expectedMessage: String? = null
  var actualMessage: String? = null
  var attachmentFilePath: String? = null
  var attachmentTempFilePath: String? = null
  private var duration: Long? = null
  private var ignored = false

  fun getPresentation() = name

  fun getDuration() = duration

  fun isIgnored() = ignored

  fun isOutputCompareTestError() = expectedMessage != null && actualMessage != null

  /**
   * This stub takes the duration as an argument and only stores it, unlike the platform's
   * SMTestProxy, where setFinished() takes no argument and the duration comes from setDuration.
   */
  fun setFinished(duration: Long) {
    this.duration = duration
  }

  /**
   * This stub only sets the flag and the comment and leaves magnitude unchanged, unlike the
   * platform, where marking a test ignored moves the proxy to an ignored state that its magnitude
   * follows.
   */
  fun setIgnored(comment: String?) {
    ignored = true
    ignoredComment = comment
  }

  class SMRootTestProxy : SMTestProxy("[root]", null) {
    fun toPresentableText() = name
  }

  companion object {
    private val ids = AtomicInteger()
  }
}

interface SMTRunnerEventsListener {
  fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy)
  fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy)
  fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?)
  fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?)
  fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String)
  fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?)
  fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?)
  fun onSuiteStarted(suite: SMTestProxy)
  fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?)
  fun onTestStarted(test: SMTestProxy)
  fun onTestFinished(test: SMTestProxy, nodeId: String?)
  fun onTestFinished(test: SMTestProxy)
  fun onTestFailed(test: SMTestProxy, nodeId: String?)
  fun onTestFailed(test: SMTestProxy)
  fun onTestIgnored(test: SMTestProxy, nodeId: String?)
  fun onTestIgnored(test: SMTestProxy)
  fun onSuiteFinished(suite: SMTestProxy, nodeId: String?)
  fun onSuiteFinished(suite: SMTestProxy)
  fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent)
  fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>)

  companion object {
    @JvmField
    val TEST_STATUS = Topic("test status", SMTRunnerEventsListener::class.java)
  }
}

open class SMTRunnerEventsAdapter : SMTRunnerEventsListener {
  override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) {}
  override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {}
  override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?, isSuite: Boolean, nodeId: String?, parentNodeId: String?) {}
  override fun onSuiteTreeStarted(suite: SMTestProxy?, nodeId: String?, parentNodeId: String?) {}
  override fun onSuiteTreeEnded(rootProxy: SMTestProxy.SMRootTestProxy, suiteName: String) {}
  override fun onRootPresentationAdded(testsRoot: SMTestProxy.SMRootTestProxy, rootName: String?, comment: String?, rootLocation: String?) {}
  override fun onSuiteStarted(suite: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  override fun onSuiteStarted(suite: SMTestProxy) {}
  override fun onTestStarted(test: SMTestProxy, nodeId: String?, parentNodeId: String?) {}
  override fun onTestStarted(test: SMTestProxy) {}
  override fun onTestFinished(test: SMTestProxy, nodeId: String?) {}
  override fun onTestFinished(test: SMTestProxy) {}
  override fun onTestFailed(test: SMTestProxy, nodeId: String?) {}
  override fun onTestFailed(test: SMTestProxy) {}
  override fun onTestIgnored(test: SMTestProxy, nodeId: String?) {}
  override fun onTestIgnored(test: SMTestProxy) {}
  override fun onSuiteFinished(suite: SMTestProxy, nodeId: String?) {}
  override fun onSuiteFinished(suite: SMTestProxy) {}
  override fun onTestOutput(proxy: SMTestProxy, event: TestOutputEvent) {}
  override fun onUncapturedOutput(proxy: SMTestProxy, text: String, type: Key<*>) {}
}
