/*
 * Sealed set of three actions (nothing, a text string, or a Command), so a `when` over Action can
 * be exhaustive.
 */
package com.braberia.speedkeyboard.core

sealed interface Action {
    data object None : Action
    data class Text(val value: String) : Action
    data class Control(val command: Command) : Action
}
