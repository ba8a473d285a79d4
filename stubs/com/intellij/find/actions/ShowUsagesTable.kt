// Stand-in for the host IDE's usages table: the table of a "show usages" popup.
package com.intellij.find.actions

import javax.swing.JTable
import javax.swing.table.TableModel

class ShowUsagesTable(model: TableModel) : JTable(model)
