/*
 * Upgrades a held backspace or forward delete to whole-word deletion once word acceleration is on
 * and 1,500 ms have elapsed; other actions pass through unchanged.
 */
package com.braberia.speedkeyboard.core

object RepeatPolicy {
    fun action(base: Action, elapsedMs: Long, wordAcceleration: Boolean): Action {
        if (!wordAcceleration || elapsedMs < 1_500 || base !is Action.Control) return base
        return when (base.command) {
            Command.BACKSPACE -> Action.Control(Command.DELETE_PREVIOUS_WORD)
            Command.DELETE_FORWARD -> Action.Control(Command.DELETE_NEXT_WORD)
            else -> base
        }
    }
}
