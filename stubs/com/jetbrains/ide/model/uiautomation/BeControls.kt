// Stand-in for the framework's generated UI model: the controls of a model tree that a client renders, their properties,
// lists and signals.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import java.util.concurrent.CopyOnWriteArrayList

enum class ControlVisibility { Visible, Hidden, Collapsed }

open class BeControl {
  var margin: BeMargin? = null
  var cursor: BeCursor? = null
  val visible = Property(ControlVisibility.Visible)
  val enabled = Property(true)

  // The controls inside this one
  open val children: List<BeControl>
    get() = emptyList()
}

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

enum class BeCursor { HAND }

enum class BeFontStyle { REGULAR, MONOSPACE }

class BeTextSettings {
  val fontStyle: Property<BeFontStyle>? = Property(BeFontStyle.REGULAR)
}

abstract class BeAbstractText : BeControl() {
  val textSettings = BeTextSettings()
}

class BeLabel(val isHtml: Boolean = false) : BeAbstractText() {
  val text = Property("")

  constructor(text: String) : this(false) {
    this.text.set(text)
  }
}

// A text with its parts and their styles
data class RichTextPart(val text: String, val bold: Boolean = false)

class BeRichText(val isHtml: Boolean) : BeAbstractText() {
  val text = Property<List<RichTextPart>>(emptyList())
}

class BeButton(val text: String) : BeControl() {
  val click = Signal<Unit>()
}

class BeRadioButton(val text: BeRichText) : BeControl() {
  // Whether the button is selected
  val property = Property<Boolean?>(false)
}

enum class ValidationStyle { Default, InnerBorder }

class BeTextBox : BeControl() {
  val text = Property("")
  val validationStyle = Property(ValidationStyle.Default)
}

class BeTab(val title: String, content: () -> BeControl) {
  val content by lazy(content)
}

class BeTabbedControl(val tabs: List<BeTab>) : BeControl()

class BeVerticalGrid(val items: List<BeControl>) : BeControl() {
  override val children get() = items
}

// A grid of rows of cells
class BeGrid(val rows: List<List<BeControl>>) : BeControl() {
  override val children get() = rows.flatten()
}

enum class BeSizingType { Fit, Fill }

class BeUnitSize(val type: BeSizingType)

class BeColumnDefinition(val header: String, val size: BeUnitSize)

enum class ChildOffsetSize { DEFAULT }

enum class BeSelectionMode { Single, Multiple }

class BeTreeConfiguration(
  val columns: List<BeColumnDefinition>,
  val selectionMode: BeSelectionMode,
  val showHeaders: Boolean,
  val childOffset: ChildOffsetSize,
  val isRootVisible: Boolean,
  val isEditable: Boolean,
  val rowHeight: Int = 0
) {
  val infiniteCycleScroll = Property(false)
  val speedSearch = Property<BeSpeedSearch?>(null)
  val autoScroll = Property<BeScrollSettings?>(null)
  val selectOnMouseOver = Property(false)
}

enum class BeSpeedSearch { ENABLED_HIGHLIGHT, ENABLED_FILTER_AUTO }

enum class BeScrollSettings { AUTOSCROLL_TO_SELECTION }

// A line of a tree grid: its cells, its child lines, whether it is selected, and a signal when the client clicks it
class BeTreeGridLine(val cells: List<BeControl>) : BeControl() {
  override val children: MutableList<BeTreeGridLine> = CopyOnWriteArrayList()
  val isSelected = Property(false)
  val signal = Signal<Unit>()
  // The control that edits a cell, built when the client starts editing
  val cellEditor = Property<(() -> BeControl)?>(null)
}

// The fake root is not shown: its children are the grid's top lines
class BeTreeGrid(val fakeRoot: BeTreeGridLine, val configuration: BeTreeConfiguration) : BeControl() {
  // The client clicked a line
  val mouseClicked = Signal<Unit>()

  override val children: List<BeControl>
    get() = fakeRoot.children
}

abstract class BeActionListener {
  // Fired when the client triggers the action
  val reaction = Signal<Unit>()
}

class BeShortcutListener(val shortcut: String, val isEnabledInEdit: Boolean = false) : BeActionListener()

class BeActionIdListener(val actionId: String) : BeActionListener()

// A control with behaviours: the client fires a behaviour's reaction
class BeBehaviorControl(val control: BeControl) : BeControl() {
  val behavior = CopyOnWriteArrayList<BeActionListener>()

  override val children get() = listOf(control)
}
