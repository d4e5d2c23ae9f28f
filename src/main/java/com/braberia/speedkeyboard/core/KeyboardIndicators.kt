/*
 * Turns case and selection state into shift-indicator modes, accessibility text and a tinted key
 * colour; each function is pure.
 */
package com.braberia.speedkeyboard.core

object KeyboardIndicators {
    /**
     * Caps takes precedence, so a manual shift pending during caps still reports LOCKED.
     */
    fun manualShiftMode(state: KeyboardCaseState): ShiftIndicatorMode =
        when {
            state.caps -> ShiftIndicatorMode.LOCKED
            state.manualShift -> ShiftIndicatorMode.ONE_SHOT
            else -> ShiftIndicatorMode.OFF
        }

    fun shift(action: Action, mode: ShiftIndicatorMode): Boolean =
        action == Action.Control(Command.SHIFT) && mode != ShiftIndicatorMode.OFF

    fun shiftDescription(mode: ShiftIndicatorMode): String =
        when (mode) {
            ShiftIndicatorMode.OFF -> "Shift off"
            ShiftIndicatorMode.ONE_SHOT -> "Shift armed for one letter"
            ShiftIndicatorMode.LOCKED -> "Caps Lock on"
        }

    fun selectionDescription(armed: Boolean): String =
        if (armed) "Selection mode armed; drag Space to select text" else ""

    /**
     * The alpha byte is kept and each RGB channel moves one fifth of the way toward the fixed
     * accent. For example, a white blue channel gives (255*4+223)/5=248.
     */
    fun selectionTint(rgb: Int): Int {
        val accent = 0x2795DF
        return (rgb and 0x00FFFFFF.inv()) or
            (mixChannel(rgb, accent, 16) shl 16) or
            (mixChannel(rgb, accent, 8) shl 8) or
            mixChannel(rgb, accent, 0)
    }

    private fun mixChannel(rgb: Int, accent: Int, shift: Int): Int {
        val base = (rgb shr shift) and 255
        val color = (accent shr shift) and 255
        return (base * 4 + color) / 5
    }
}
