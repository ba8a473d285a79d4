/*
 * Builds the editor component for one table cell when invoked, using the table's own cell editor
 * for that row and column.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.TrackOptions
import java.awt.Component
import javax.swing.JTable
import javax.swing.table.TableModel

@Suppress("unused")
internal class CellEditorProvider(
    val tableModel: TableModel,
    val column: Int,
    val table: JTable,
    val row: Int,
    val options: TrackOptions,
    val lifetime: Lifetime,
    val customConvert: Function3<*, *, *, *>
) : () -> Component {

    override fun invoke(): Component {
        val valueAt = tableModel.getValueAt(row, column)
        // Passes the model's current cell value with isSelected set to false, so the editor is set
        // up as not selected.
        return table.getCellEditor(row, column).getTableCellEditorComponent(table, valueAt, false, row, column)
    }
}
