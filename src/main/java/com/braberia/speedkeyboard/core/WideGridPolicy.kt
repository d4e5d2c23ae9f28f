package com.braberia.speedkeyboard.core

/**
 * Grid outside 0..1 throws; other arrangements make both grids follow numericMode.
 */
object WideGridPolicy {
    // Decides whether the given grid (0 or 1) shows numbers; swapping flips which grid that is.
    fun numeric(grid: Int, arrangement: String, splitNumbers: Boolean, swapped: Boolean, numericMode: Boolean): Boolean { require(grid in 0..1); return if (arrangement == "letters-numbers" || (arrangement == "split" && splitNumbers)) if (swapped) grid == 0 else grid == 1 else numericMode }
}
