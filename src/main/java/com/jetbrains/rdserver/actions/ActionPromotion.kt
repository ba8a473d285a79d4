/*
 * Immutable value pairing a nullable chosen action with integer indices and disabled id strings.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.AnAction

/**
 * Equality and hashing cover all three fields, including the nullable action.
 */
data class ActionPromotion(val chosenAction: AnAction?, val indices: List<Int>, val disabledIds: List<String>)
