// Stand-in for the host IDE's tool-window sharing: modes, extractors and view-model tool-window factories.
package com.intellij.ui.viewModel.extraction

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.extensions.ExtensionPointName

enum class ToolWindowExtractorMode { DISABLE, MIRROR, PER_CLIENT, PROJECTOR_STEALING, FALLBACK }

// A tool window's mode, as registered for its id
class ToolWindowExtractorEP(val id: String, val mode: ToolWindowExtractorMode) {
  override fun toString() = "ToolWindowExtractorEP($id, $mode)"

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowExtractorEP>("com.intellij.toolWindowExtractorMode")
  }
}

// Extracts the view model of the tool windows it applies to, in its mode
interface ToolWindowViewModelExtractor {
  val mode: ToolWindowExtractorMode

  fun isApplicable(toolWindowId: String, clientId: ClientId): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowViewModelExtractor>("com.intellij.toolWindowViewModelExtractor")
  }
}

interface ToolWindowFactory

interface ViewModelToolWindowFactory : ToolWindowFactory

// A tool window registered with its factory
class ToolWindowEP(val id: String, val factory: ToolWindowFactory) {
  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName<ToolWindowEP>("com.intellij.toolWindow")
  }
}
