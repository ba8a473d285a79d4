// Stand-in for the host IDE's caret model: one caret with its selection; each move is counted and told to the listeners.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal

class CaretModelImpl : Disposable {
  var offset = 0
    private set
  var selectionStart = 0
    private set
  var selectionEnd = 0
    private set
  var modificationCount = 0
    private set
  private val moved = Signal<Unit>()

  fun moveToOffset(offset: Int) = setCaret(offset, offset, offset)

  fun setCaret(offset: Int, selectionStart: Int, selectionEnd: Int) {
    this.offset = offset
    this.selectionStart = selectionStart
    this.selectionEnd = selectionEnd
    modificationCount++
    moved.fire(Unit)
  }

  fun addCaretListener(lifetime: Lifetime, listener: () -> Unit) = moved.advise(lifetime) { listener() }

  override fun dispose() {}
}
