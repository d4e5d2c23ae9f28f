package com.braberia.speedkeyboard.core.emoji

import kotlin.math.ceil

/**
 * Touch-target geometry of the symbol grid: each cell gets a target that
 * grows with the font scale, clamped between 1x and 3x.
 */
object SymbolGridGeometry {

    /** Keyboard symbol-grid cell gap. */
    const val GAP_DP = 4

    /** Touch-target size at the default font scale. */
    private const val BASE_TARGET_DP = 48

    /** Touch-target size in dp for [fontScale], growing like text does. */
    fun targetDp(fontScale: Float): Int =
        ceil(BASE_TARGET_DP * fontScale.coerceIn(1f, 3f)).toInt()

    /** Columns that fit [usableDp] without any cell going below the target, between 1 and 8. */
    fun columns(usableDp: Int, fontScale: Float): Int =
        ((usableDp + GAP_DP) / (targetDp(fontScale) + GAP_DP)).coerceIn(1, 8)

    /** Cell height in dp — the same as the touch target. */
    fun cellHeightDp(fontScale: Float): Int = targetDp(fontScale)
}
