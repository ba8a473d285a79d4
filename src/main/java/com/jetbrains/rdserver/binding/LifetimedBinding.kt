/*
 * Groups a binding's name, optional tag, lifetime definition and context into one value.
 */
package com.jetbrains.rdserver.binding

import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/**
 * Generated equality and hashing compare all four fields, including lifetime and context.
 */
data class LifetimedBinding(val name: String, val tag: String?, val lifetime: LifetimeDefinition, val context: BindingContext)
