/*
 * Checks how toBeModel turns Swing components into the Be* UI model that a guest sees, and that
 * each pair stays linked afterwards. The components covered are labels and text fields, buttons
 * and radio buttons, grid-bag panels, the usages table and the new-item popup. Each test builds a
 * component, converts it, then changes one side and reads the other. Guest-side signals are fired
 * inside ClientId.withClientId(alice) where it matters whose interaction it is. The fields boot an
 * Application and register alice's GuestAppSession once per test instance, and JUnit by default
 * makes a fresh instance for each test.
 */
package com.jetbrains.rdserver.ui.converters

import com.intellij.codeWithMe.ClientId
import com.intellij.find.actions.ShowUsagesTable
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.Application
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeRadioButton
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.RichTextPart
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.core.GuestAppSession
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.table.DefaultTableModel

class ConvertersTest {
  /**
   * The !! throws a NullPointerException if plugin.xml is not on the test classpath, before any
   * test runs.
   */
  private val app = Application.boot(Application::class.java.getResource("/META-INF/plugin.xml")!!, "HOST-1.0")
  private val alice = ClientId("alice")
  private val aliceSession = GuestAppSession(alice).also { app.clientSessions.registerSession(it) }

  @Test
  fun `a component becomes its converter's model, with its actions as behaviours and its border as margin`() {
    val label = JLabel("Name").apply { border = BorderFactory.createEmptyBorder(5, 6, 7, 8) }
    val model = label.toBeModel() as BeLabel
    assertEquals("Name", model.text.value)
    // createEmptyBorder takes top, left, bottom, right, so (5, 6, 7, 8) has to come out as left 6,
    // top 5, right 8, bottom 7.
    assertEquals(listOf(6, 5, 8, 7), model.margin!!.let { listOf(it.left, it.top, it.right, it.bottom) })

    var performed = 0
    val field = JTextField("x")
    ActionUtil.registerAction(field, object : AnAction() {
      override fun actionPerformed(e: AnActionEvent) {
        performed++
      }
    })
    // A component with a registered action is expected to come back wrapped, as a
    // BeBehaviorControl around the text box with one behaviour per action; single() also fails if
    // there are zero or two.
    val wrapped = field.toBeModel() as BeBehaviorControl
    assertTrue(wrapped.control is BeTextBox)
    // Firing that behaviour's reaction runs actionPerformed, which takes performed from 0 to 1.
    wrapped.behavior.single().reaction.fire(Unit)
    assertEquals(1, performed)
  }

  @Test
  fun `buttons follow the model both ways, and a guest's click is the guest's interaction`() {
    val calls = mutableListOf<String>()
    var marker: Any? = null
    val button = JButton("OK").apply { addActionListener { marker = BackendFeelLuckyUiHelper.getInstance(aliceSession).currentMarker } }
    val options = TrackOptions(beforeModelChange = { calls += "before" }, afterModelChange = { calls += "after ${button.isEnabled}" })
    val model = button.toBeModel(options) as BeButton
    // Clears whatever the hooks recorded during conversion, so the check below sees only the calls
    // caused by the enabled change.
    calls.clear()
    model.enabled.set(false)
    assertFalse(button.isEnabled)
    // afterModelChange reads button.isEnabled, so this order shows that the hooks wrap the
    // model-to-Swing change and that the button is already disabled when the after hook runs.
    assertEquals(listOf("before", "after false"), calls)
    button.isEnabled = true
    // In the reverse direction, enabling the Swing button is expected to update the model's
    // property at once.
    assertTrue(model.enabled.value)
    // The click is fired under alice's id, and the action listener then reads the helper's
    // currentMarker for alice's session, which has to be a BeControlsFeelLuckyUiMarker while the
    // guest's click is handled.
    ClientId.withClientId(alice) { model.click.fire(Unit) }
    assertTrue(marker is BeControlsFeelLuckyUiMarker)

    val radio = JRadioButton("<html><b>Fast</b> mode</html>", true)
    val radioModel = radio.toBeModel() as BeRadioButton
    // The HTML text is split into rich text parts: bold Fast with its flag set, then plain " mode"
    // with its leading space kept and the tags gone.
    assertEquals(listOf(RichTextPart("Fast", true), RichTextPart(" mode")), radioModel.text.text.value)
    assertEquals(true, radioModel.property.value)
    radioModel.property.set(false)
    radio.isSelected = false
    // With both sides already false, setting the model to true must still reach the Swing radio
    // and select it.
    radioModel.property.set(true)
    assertTrue(radio.isSelected)
  }

  @Test
  fun `a grid-bag panel becomes a grid of its rows`() {
    val panel = JPanel(GridBagLayout())
    fun add(text: String, x: Int, y: Int) = panel.add(JLabel(text), GridBagConstraints().apply { gridx = x; gridy = y })
    fun rows() = (panel.toBeModel() as BeGrid).rows.map { row -> row.map { (it as BeLabel).text.value } }
    val relative = GridBagConstraints.RELATIVE
    // RELATIVE on both axes puts each label right after the previously added one in the same row,
    // so a and b form a single row.
    add("a", relative, relative); add("b", relative, relative)
    assertEquals(listOf(listOf("a", "b")), rows())
    // c at column 0, row 1 opens a second row, and d with RELATIVE follows c there, which gives
    // two rows of two.
    add("c", 0, 1); add("d", relative, relative)
    assertEquals(listOf(listOf("a", "b"), listOf("c", "d")), rows())
  }

  @Test
  fun `the usages table becomes a tree grid that follows its model and clicks`() {
    val tableModel = DefaultTableModel(arrayOf(arrayOf("Foo.kt", "12"), arrayOf("Bar.kt", "3")), arrayOf("File", "Line"))
    val table = ShowUsagesTable(tableModel)
    var clicked = listOf<Int>()
    table.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        clicked = listOf(e.clickCount, table.selectedRow)
      }
    })
    val control = table.toBeModel() as BeBehaviorControl
    // lines is read only here and compared after the table changes below, so the children list has
    // to be updated in place.
    val lines = (control.control as BeTreeGrid).fakeRoot.children
    fun texts() = lines.map { (it.cells[0] as BeLabel).text.value }
    assertEquals(listOf("Foo.kt", "Bar.kt"), texts())

    // Trace: addRow gives Foo, Bar, Baz; setValueAt renames row 0 to Qux; removeRow(1) drops Bar,
    // which leaves Qux, Baz. DefaultTableModel already fires an event for each of these, so the
    // extra fire calls check that repeated events leave the rows right.
    tableModel.addRow(arrayOf("Baz.kt", "7"))
    tableModel.setValueAt("Qux.kt", 0, 0)
    tableModel.fireTableRowsUpdated(0, 0)
    tableModel.removeRow(1)
    tableModel.fireTableStructureChanged()
    assertEquals(listOf("Qux.kt", "Baz.kt"), texts())
    // cellEditor holds a factory rather than a control, and calling it has to build a BeTextBox.
    assertTrue(lines[0].cellEditor.value!!() is BeTextBox)

    lines[1].isSelected.set(true)
    // Row 1 is selected on the model, then its signal is fired as alice. The table's mouse
    // listener must see this as a double click on selected row 1, which gives listOf(2, 1).
    ClientId.withClientId(alice) { lines[1].signal.fire(Unit) }
    assertEquals(listOf(2, 1), clicked)
  }

  @Test
  fun `the new-item popup offers its field and list with Enter, Up and Down`() {
    val panel = NewItemSimplePopupPanel(listOf("Class", "Interface", "Enum", "Record"))
    var posted = 0
    panel.textField.addActionListener { posted++ }
    val grid = panel.toBeModel() as BeGrid
    val field = grid.rows[0][0] as BeBehaviorControl
    val lines = (grid.rows[0][1] as BeTreeGrid).fakeRoot.children
    // The destructuring reads the first three behaviours, each cast to BeShortcutListener, and
    // throws if there are fewer; the next line pins their order to Enter, Up, Down.
    val (enter, up, down) = field.behavior.map { it as BeShortcutListener }
    assertEquals(listOf("ENTER", "UP", "DOWN"), listOf(enter, up, down).map { it.shortcut })

    // Each shortcut moves the Swing list's selection. The first Down gives index 0 (Class), the
    // next two give Interface and Enum, and Up goes back to Interface.
    val chosen = listOf(down, down, down, up).map { it.reaction.fire(Unit); panel.list.selectedValue }
    assertEquals(listOf("Class", "Interface", "Enum", "Interface"), chosen)
    panel.list.selectedIndex = 3
    // Selecting index 3 on the Swing list is expected to mark only the fourth tree row, Record, as
    // selected.
    assertEquals(listOf(false, false, false, true), lines.map { it.isSelected.value })
    enter.reaction.fire(Unit)
    lines[2].signal.fire(Unit)
    // Enter on the field and the signal of row 2 each post the text field's action once, so posted
    // ends at 2.
    assertEquals(2, posted)
  }
}
