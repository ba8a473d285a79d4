package com.jetbrains.rdserver.binding

// What a relay session was bound with: its tag names the session's telephony, if any
class BindingContext(private val tag: String?) {
    /**
     * This is null when the session has no telephony.
     */
    fun readTag(): String? = tag
}
