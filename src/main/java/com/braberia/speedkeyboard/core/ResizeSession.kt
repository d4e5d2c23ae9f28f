/*
 * Tracks a resize drag, turning vertical movement since the start point into a normalized height
 * in dp, while cancel restores the starting height.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.KeyboardHeight

class ResizeSession(
    val initialHeightDp: Int,
    private val startScreenY: Float,
    private val density: Float
) {
    init {
        require(initialHeightDp in 220..420 && initialHeightDp % 20 == 0)
        require(density > 0f)
    }

    var heightDp: Int = initialHeightDp
        private set

    fun update(screenY: Float): Int {
        // Upward drags give a positive delta: 60 px up at density 2 adds 30 dp.
        val deltaDp = (startScreenY - screenY) / density
        heightDp = KeyboardHeight.normalize((initialHeightDp + deltaDp).toInt())
        return heightDp
    }

    fun cancel(): Int {
        heightDp = initialHeightDp
        return heightDp
    }
}
