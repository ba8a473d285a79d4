package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.util.ui.JBUIScale
import com.jetbrains.ide.model.uiautomation.BeActionIdListener
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeSelectionMode
import com.jetbrains.ide.model.uiautomation.BeShortcutListener
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionListener
import kotlin.math.roundToInt

object ActionConverterUtil {
    // The component's actions become behaviours the guest can trigger, by id or by shortcut
    fun wrapWithActionBehaviors(component: JComponent, control: BeControl, lifetime: Lifetime): BeControl {
        val actions = ActionUtil.getActions(component)
        // A component with no actions comes back unwrapped.
        if (actions.isEmpty()) return control
        return BeBehaviorControl(control).apply {
            for (action in actions) {
                val id = ActionManager.getInstance().getId(action)
                // Registered actions are reached by their id; any other action only by its
                // shortcut text.
                val listener = if (id != null) BeActionIdListener(id) else BeShortcutListener(action.shortcutSet.getStringPresentation())
                // The event has an empty place and a data context that answers null for every key,
                // so the action gets no project or editor from it.
                listener.reaction.advise(lifetime) { action.actionPerformed(AnActionEvent.createFromDataContext("", action.templatePresentation, DataContext { null })) }
                behavior += listener
            }
        }
    }
}

object BeScaleUtil {
    /**
     * Scaled pixels back to unscaled: at factor 1.5, 30 becomes 20, and 31 gives 20.67, rounded to
     * 21.
     */
    fun descale(value: Int): Int = (value / JBUIScale.factor).roundToInt()
}

// A list item, for the list's selection
internal class ListItem(val component: JList<Any?>, val data: Any?)

object TreeGridConverterUtil {
    fun toBeSelectionModel(model: ListSelectionModel): BeSelectionMode =
        if (model.selectionMode == ListSelectionModel.SINGLE_SELECTION) BeSelectionMode.Single else BeSelectionMode.Multiple

    // A table row: its cells' values, the editor of each editable cell, a double click on the guest's click, and
    // the guest's selection of the line selects its row, where the line stands in the root now
    fun loadRow(row: Int, table: JTable, root: BeTreeGridLine, lifetime: Lifetime, options: TrackOptions): BeTreeGridLine {
        // A null cell value shows as an empty label.
        val cells = (0 until table.columnCount).map { column -> BeLabel(table.getValueAt(row, column)?.toString().orEmpty()) }
        return BeTreeGridLine(cells).apply {
            // The index is looked up when the guest selects, not taken from row, so the selection
            // follows the line after earlier lines are removed.
            isSelected.advise(lifetime) { selected -> if (selected) root.children.indexOf(this).let { table.setRowSelectionInterval(it, it) } }
            // Only the first editable column gets an editor; later editable columns stay plain
            // labels.
            val editable = (0 until table.columnCount).firstOrNull { table.isCellEditable(row, it) }
            if (editable != null) {
                val editor = CellEditorProvider(table.model, editable, table, row, options, lifetime) { _: Any?, _: Any?, _: Any? -> }
                // The editor component is made only when the guest asks for it.
                cellEditor.set { editor().toBeModel(options, lifetime) }
            }
            // A click on the line reaches the table as a double click.
            signal.advise(lifetime, RowDoubleClickHandler(table))
        }
    }

    // A list item: selecting it on the guest selects it in the list, and it follows the list's selection
    fun loadRow(index: Int, list: JList<Any?>, lifetime: Lifetime): BeTreeGridLine {
        val value = list.model.getElementAt(index)
        // A null element shows as the text "null".
        return BeTreeGridLine(listOf(BeLabel(value.toString()))).apply {
            isSelected.set(list.isSelectedIndex(index))
            val listener = ListSelectionListener { isSelected.set(list.isSelectedIndex(index)) }
            // The selection listener comes off the list when the lifetime ends.
            lifetime.bracket({ list.addListSelectionListener(listener) }, { list.removeListSelectionListener(listener) })
            // A deselect on the guest leaves the list as it is.
            isSelected.advise(lifetime) { selected -> ListItemSelection(ListItem(list, value), selected)() }
        }
    }
}
