// Stand-in for the host IDE's console hyperlinks: a highlighter that carries the link's target.
package com.intellij.execution.impl

import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.util.Key

class EditorHyperlinkSupport(private val editor: Editor) {
  fun createHyperlink(startOffset: Int, endOffset: Int, info: HyperlinkInfo): RangeHighlighter =
    editor.markupModel.addRangeHighlighter(startOffset, endOffset).also { it.putUserData(HYPERLINK, info) }

  companion object {
    private val HYPERLINK = Key<HyperlinkInfo>("hyperlink")

    fun getHyperlinkInfo(highlighter: RangeHighlighter): HyperlinkInfo? = highlighter.getUserData(HYPERLINK)
  }
}
