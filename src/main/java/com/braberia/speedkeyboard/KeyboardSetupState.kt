/*
 * Turns whether the keyboard is enabled and selected into a setup stage; not enabled always gives
 * DISABLED, even when selected.
 */
package com.braberia.speedkeyboard

enum class KeyboardSetupState {
    DISABLED,
    ENABLED,
    READY;

    companion object {
        fun from(enabled: Boolean, selected: Boolean): KeyboardSetupState = when {
            !enabled -> DISABLED
            selected -> READY
            else -> ENABLED
        }
    }
}
