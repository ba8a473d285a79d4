// Stand-in for the host IDE's markup: range highlighters, each with an id, kept by a markup model.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.util.UserDataHolderBase
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/**
 * Offsets stay fixed here; platform markers follow document edits.
 */
open class RangeMarker(val id: Long, val startOffset: Int, val endOffset: Int) : UserDataHolderBase() {
  var isValid = true
}

class RangeHighlighter(id: Long, startOffset: Int, endOffset: Int) : RangeMarker(id, startOffset, endOffset)

class MarkupModel {
  val allHighlighters = CopyOnWriteArrayList<RangeHighlighter>()

  fun addRangeHighlighter(startOffset: Int, endOffset: Int) =
    RangeHighlighter(ids.incrementAndGet(), startOffset, endOffset).also { allHighlighters += it }

  companion object {
    private val ids = AtomicLong()
  }
}
