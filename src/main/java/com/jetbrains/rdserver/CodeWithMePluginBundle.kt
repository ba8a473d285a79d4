package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMePluginBundle {
    /**
     * The bundle is loaded once, on first use of the object, and a missing bundle fails then.
     */
    private val bundle = ResourceBundle.getBundle("messages.CodeWithMePluginBundle")

    // A key that the bundle doesn't hold reads as itself
    fun message(key: String, vararg params: Any?): String =
        MessageFormat.format(if (bundle.containsKey(key)) bundle.getString(key) else key, *params)
}
