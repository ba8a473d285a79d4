package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.ui.viewModel.extraction.ToolWindowEP
import com.intellij.ui.viewModel.extraction.ToolWindowFactory
import com.intellij.ui.viewModel.extraction.ToolWindowViewModelExtractor

// The extractor that takes this tool window for the client
fun String.findViewModelExtractor(clientId: ClientId): ToolWindowViewModelExtractor? =
  ToolWindowViewModelExtractor.EP_NAME.extensionList.find { it.isApplicable(this, clientId) }

// The factory this tool window is registered with
fun String.findToolWindowFactory(): ToolWindowFactory? = ToolWindowEP.EP_NAME.extensionList.find { it.id == this }?.factory
