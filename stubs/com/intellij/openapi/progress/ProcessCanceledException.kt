// Stand-in for the host IDE's cancellation.
package com.intellij.openapi.progress

class ProcessCanceledException : RuntimeException()
