// Stand-in for the host IDE's caret.
package com.intellij.openapi.editor

interface Caret {
  val offset: Int
  val selectionStart: Int
  val selectionEnd: Int
}
