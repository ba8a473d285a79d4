// Stand-in for the host IDE's common button texts.
package com.intellij

object CommonBundle {
  fun getOkButtonText() = "OK"
  fun getCancelButtonText() = "Cancel"
  fun getYesButtonText() = "Yes"
  fun getNoButtonText() = "No"
}
