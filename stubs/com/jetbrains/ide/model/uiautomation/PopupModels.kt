// Stand-in for the framework's generated popup and dialog models.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList

abstract class BePopupContext

class BeMousePositionPopupContext : BePopupContext()

data class BeScreenPointPopupContext(val x: Int, val y: Int) : BePopupContext()

enum class BeComponentPosition { UNDEFINED, TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT }

data class BePopupPoint(val ownerId: String, val ownerPosition: BeComponentPosition, val popupPosition: BeComponentPosition)

enum class DialogResult { NONE, OK, CANCEL, CLOSE }

enum class DialogModality { MODAL, MODELESS }

enum class BeControlSizeType { FIT_TO_CONTENT, PROPORTIONAL }

class BeControlSizeProportional(val type: BeControlSizeType, val proportion: Float)

enum class BeMarginType { DefaultDialogMargin }

class BeDialog(val modality: DialogModality, val title: String?, val size: BeControlSizeProportional, val margin: BeMargin) {
  val content = Property<BeControl?>(null)
  val buttons = Property<List<BeControl>>(emptyList())
  val result = Property<DialogResult?>(null)
}

// A popup shown to a guest: its content, the guest's acceptance and its result
open class BeAbstractPopup(val content: BeControl) {
  val accept = Signal<Unit>()
  val result = Property(DialogResult.NONE)
  val title = Property("")
}

// What a guest is shown of the host's UI: its dialogs and popups
class UIAutomationInteractionModel {
  val activeDialogs = ViewableList<BeDialog>()
  val activePopups = ViewableList<BeAbstractPopup>()
}
