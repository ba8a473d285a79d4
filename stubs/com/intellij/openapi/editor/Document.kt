// Stand-in for the host IDE's document: text that changes, with a stamp that grows with each change, and its markup.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.util.UserDataHolderBase

class Document(text: String) : UserDataHolderBase() {
  var text: String = text
    private set
  var modificationStamp = 0L
    private set
  val markupModel = MarkupModel()

  /**
   * No write action or document listener is involved in this stub.
   */
  fun replaceString(start: Int, end: Int, replacement: String) {
    text = text.substring(0, start) + replacement + text.substring(end)
    modificationStamp++
  }
}
