// Stand-in for the framework's generated test-run protocol models: the events of a host's test run, as a guest's tests view gets them.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Signal

data class SuiteTreeNodeAdded(val serialId: Int, val nodeId: String?, val parentNodeId: String?, val isSuite: Boolean, val name: String,
                              val presentation: String, val locationUrl: String)
data class SuiteTreeStarted(val serialId: Int, val nodeId: String?, val parentNodeId: String?, val name: String, val hint: String, val locationUrl: String)
data class SuiteTreeEnded(val serialId: Int, val suiteName: String)
data class RootPresentationAdded(val serialId: Int, val presentableText: String, val comment: String?, val rootName: String?, val rootLocation: String?)
data class TestingStarted(val serialId: Int)
data class TestingFinished(val serialId: Int)
data class SuiteFinished(val serialId: Int, val nodeId: String?)
data class TestOutput(val serialId: Int, val type: Int, val text: String)
data class UncapturedOutput(val serialId: Int, val type: Int, val text: String)

data class SuiteStarted(val serialId: Int) {
  var nodeId: String? = null
  var parentNodeId: String? = null
  var name: String? = null
  var hint: String? = null
  var metainfo: String? = null
  var isDynamic = false
}

data class TestStarted(val serialId: Int) {
  var nodeId: String? = null
  var parentNodeId: String? = null
  var name: String? = null
  var metainfo: String? = null
  var locationUrl: String? = null
}

data class TestFinished(val serialId: Int) {
  var nodeId: String? = null
  var duration: Long = 0
  var metainfo: String? = null
}

data class TestFailed(val serialId: Int) {
  var nodeId: String? = null
  var status = 0
  var ignored = false
  var stacktrace: String? = null
  var isError = false
  var error = ""
  var expectedMessage: String? = null
  var actualMessage: String? = null
  var diffFilePath: String? = null
  var diffTempFilePath: String? = null
  var metainfo: String? = null
}

data class TestIgnored(val serialId: Int) {
  var nodeId: String? = null
  var error = ""
  var stacktrace: String? = null
  var metainfo: String? = null
}

class TestsRunContentModel {
  val onSuiteTreeNodeAdded__ = Signal<SuiteTreeNodeAdded>()
  val onSuiteTreeStarted__ = Signal<SuiteTreeStarted>()
  val onSuiteTreeEnded__ = Signal<SuiteTreeEnded>()
  val onRootPresentationAdded__ = Signal<RootPresentationAdded>()
  val onTestingStarted__ = Signal<TestingStarted>()
  val onTestingFinished__ = Signal<TestingFinished>()
  val onSuiteStarted__ = Signal<SuiteStarted>()
  val onSuiteFinished__ = Signal<SuiteFinished>()
  val onTestStarted__ = Signal<TestStarted>()
  val onTestFinished__ = Signal<TestFinished>()
  val onTestFailed__ = Signal<TestFailed>()
  val onTestIgnored__ = Signal<TestIgnored>()
  val onTestOutput__ = Signal<TestOutput>()
  val onUncapturedOutput__ = Signal<UncapturedOutput>()
}
