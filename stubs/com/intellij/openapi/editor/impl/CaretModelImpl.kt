// Stand-in for the host IDE's caret model: one caret with its selection; each move is counted and told to the listeners.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal

/**
 * Only one caret exists here; the platform's caret model can hold several.
 */
class CaretModelImpl : Disposable, Caret {
  override var offset = 0
    private set
  override var selectionStart = 0
    private set
  override var selectionEnd = 0
    private set
  val caretCount = 1

  val allCarets: List<Caret>
    get() = listOf(this)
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
