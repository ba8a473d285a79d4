package com.jetbrains.rdserver.ui.converters.utils

@Suppress("unused")
internal class LoadRowSelectLambda(val owner: LoadRowOwner, val selected: Boolean) : Function0<Unit> {

    fun selectIfNeeded() {
        if (!selected) return

        owner.component.setSelectedValue(owner.data, false)

    }

    override fun invoke() {
        return selectIfNeeded()
    }
}
