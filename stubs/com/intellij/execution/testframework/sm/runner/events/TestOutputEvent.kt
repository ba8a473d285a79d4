// Stand-in for the host IDE's test output event.
package com.intellij.execution.testframework.sm.runner.events

class TestOutputEvent(val text: String, val isStdOut: Boolean)
