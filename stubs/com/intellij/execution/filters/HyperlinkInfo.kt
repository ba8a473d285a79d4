// Stand-in for the host IDE's hyperlink target.
package com.intellij.execution.filters

import com.intellij.openapi.project.Project

fun interface HyperlinkInfo {
  fun navigate(project: Project)
}
