/*
 * When invoked, selects the item's data in its component, but only if the selected flag is true.
 */
package com.jetbrains.rdserver.ui.converters.utils

@Suppress("unused")
internal class ListItemSelection(val item: ListItem, val selected: Boolean) : () -> Unit {

    fun selectIfNeeded() {
        if (!selected) return

        item.component.setSelectedValue(item.data, false)

    }

    override fun invoke() {
        return selectIfNeeded()
    }
}
