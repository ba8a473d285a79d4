/*
 * Builds a row-major grid of the visible JComponents in a GridBagLayout, placing each at its
 * constraint cell and resolving relative (negative) positions from the previously placed
 * component. Callers then read rows, columns, counts and column weights, with constraints fetched
 * from the layout again on each read.
 */
package com.jetbrains.rdserver.ui.converters

import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JComponent

class GridBagLayoutConverter(components: List<Component>, private val layout: GridBagLayout) {
  val grid: MutableList<MutableList<JComponent?>> = mutableListOf()

  private fun storeComponent(x: Int, y: Int, component: JComponent) {
    // Negative cells clamp to zero; rows stay ragged, padded with nulls only up to the stored
    // column.
    val gridX = if (x >= 0) x else 0
    val gridY = if (y >= 0) y else 0

    while (grid.size <= gridY) {
      grid.add(mutableListOf())
    }

    val row = grid[gridY]
    while (row.size <= gridX) {
      row.add(null)
    }

    row[gridX] = component
  }

  init {
    // Starting at -1 puts the first relative component at column 0, row 0.
    var prevX = -1
    var prevY = -1

    for (component in components) {
      if (!component.isVisible) {
        continue
      }

      if (component is JComponent) {
        val constraints = layout.getConstraints(component)
        var gridX = constraints.gridx
        var gridY = constraints.gridy

        // A negative (relative) position follows the previously placed component: in its row when both are relative
        if (gridX < 0) {
          gridX = prevX + 1
        }

        if (gridY < 0) {
          // Example: previous at (2,1) with both relative gives (3,1); gridx=4, gridy=-1 gives
          // (4,2).
          gridY = if (constraints.gridx < 0) maxOf(prevY, 0) else prevY + 1
        }

        storeComponent(gridX, gridY, component)
        prevX = gridX
        prevY = gridY
      }
    }
  }

  fun getColumnCount(): Int {
    return grid.map { it.size }.maxOrNull() ?: 0
  }

  fun getRowCount(): Int {
    return grid.size
  }

  fun getRow(row: Int): List<Pair<JComponent, GridBagConstraints>> {
    // Padding nulls are dropped, so list positions are not column indices.
    return grid[row].filterNotNull().map { it to layout.getConstraints(it) }
  }

  fun getColumn(column: Int): List<Pair<JComponent, GridBagConstraints>> {
    return grid.mapNotNull { it.getOrNull(column) }.map { it to layout.getConstraints(it) }
  }

  fun getColumnWeight(column: Int): Double {
    // Returns 1.0 when no row has a component in this column.
    return grid.mapNotNull { it.getOrNull(column) }.map { layout.getConstraints(it).weightx }.maxOrNull() ?: 1.0
  }
}
