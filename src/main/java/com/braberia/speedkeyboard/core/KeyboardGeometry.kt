/*
 * Lays out the keyboard's key rectangles in screen pixels and sizes glyphs and legends inside a
 * key. build clamps the key area between the status inset and the bottom inset, then picks one or
 * two grids and a gap, and a total width that stays inside the screen. It then places each grid's
 * keys under integer ids. Grid membership and numeric mode are returned next to the boxes, so
 * callers do hit-testing through Box.contains. The smaller helpers work in a single key's local
 * width and height and share no state with build.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.max
import kotlin.math.min

object KeyboardGeometry {
    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
        /**
         * Left and top edges are inclusive and right and bottom are exclusive, so a point on the
         * border between two adjacent keys hits only one of them.
         */
        fun contains(x: Float, y: Float): Boolean = x >= left && x < right && y >= top && y < bottom
    }

    data class Result(val keys: Map<Int, Box>, val numeric: Map<Int, Boolean>, val gap: Float)

    fun headerInset(density: Float, zoom: Boolean): Float = if (zoom) density.coerceAtLeast(0f) * 28f else 0f

    // Key ids are grid * 100 + key index; id 16 sits in the zoom header.
    fun build(width: Float, height: Float, density: Float, status: Float, bottom: Float, widthPercent: Int, alignment: String, arrangement: String, splitGapDp: Int, leftHanded: Boolean, zoom: Boolean, numericMode: Boolean, splitNumbers: Boolean, swapped: Boolean): Result {
        // Degenerate input gives an empty layout instead of boxes with zero or negative size.
        if (width <= 0f || height <= 0f || density <= 0f) return Result(emptyMap(), emptyMap(), 0f)
        // The top inset is capped at 35% of the height, so a large status value cannot squeeze out
        // the whole key area.
        val keyTop = status.coerceIn(0f, 0.35f * height)
        val keyBottom = (height - bottom).coerceIn(keyTop, height)
        if (keyBottom <= keyTop) return Result(emptyMap(), emptyMap(), 0f)
        // Two grids are used only for a non-"normal" arrangement outside zoom; zoom always uses a
        // single 3x3 grid.
        val canal = arrangement != "normal" && !zoom
        val grids = if (canal) 2 else 1
        val requestedGap = if (canal) (if (arrangement == "split") splitGapDp.coerceAtLeast(0).toFloat() else 4f) * density else 0f
        val percent = widthPercent.coerceIn(1, 100)
        val desiredWidth = width * percent / 100f
        val requiredWidth = if (canal) 288f * density + min(requestedGap, 24f * density) else min(width, 144f * density)
        // Percent width is raised to the minimum usable width but never exceeds the screen.
        // Example: width 1000, density 2, 50%, split gap 10dp: desired 500, required 576+20=596,
        // so effective is 596.
        val effectiveWidth = max(desiredWidth, min(width, requiredWidth)).coerceAtMost(width)
        // The gap may only take width left after eight cells of up to 28dp each. In the example
        // that is 596-448=148, so the 20px gap stays.
        val gap = if (canal) requestedGap.coerceAtMost(max(0f, effectiveWidth - min(28f * density, effectiveWidth / 8f) * 8f)) else 0f
        val gridWidth = (effectiveWidth - gap) / grids
        val x = when (alignment) { "LEFT" -> 0f; "RIGHT" -> width - effectiveWidth; else -> (width - effectiveWidth) / 2f }
        val columns = if (zoom) 3 else 4
        val cell = gridWidth / columns
        val rowCount = if (zoom) 3 else 4
        val row = (keyBottom - keyTop) / rowCount
        val map = mutableMapOf<Int, Box>()
        val modes = mutableMapOf<Int, Boolean>()
        repeat(grids) { grid ->
            val startX = if (canal && arrangement == "split") if (grid == 0) 0f else width - gridWidth else x + grid * (gridWidth + gap)
            val isNumeric = if (canal) WideGridPolicy.numeric(grid, arrangement, splitNumbers, swapped, numericMode) else numericMode
            modes[grid] = isNumeric
            // For left-handed layouts the letter block moves right by one cell and the side column
            // takes the left edge.
            val letters = startX + if (leftHanded && !zoom) cell else 0f
            // Ids 0-8 fill the 3x3 block row by row: k%3 is the column and k/3 is the row.
            for (k in 0 until 9) map[grid * 100 + k] = Box(k % 3 * cell + letters, k / 3 * row + keyTop, (k % 3 + 1) * cell + letters, (k / 3 + 1) * row + keyTop)
            if (!zoom) {
                val handedCol = if (leftHanded) startX else startX + 3 * cell
                for (k in 9 until 13) {
                    map[grid * 100 + k] = Box(handedCol, keyTop + (k - 9) * row, handedCol + cell, keyTop + (k - 8) * row)
                }
                if (isNumeric) {
                    // In numeric mode the bottom row is split: id 14 spans two cells and id 13
                    // takes the third.
                    map[grid * 100 + 14] = Box(letters, keyTop + 3 * row, letters + 2 * cell, keyBottom)
                    map[grid * 100 + 13] = Box(letters + 2 * cell, keyTop + 3 * row, letters + 3 * cell, keyBottom)
                } else {
                    map[grid * 100 + 13] = Box(letters, keyTop + 3 * row, letters + 3 * cell, keyBottom)
                }
            }
        }
        // The zoom header key sits above keyTop at the right edge, 96dp wide, and is cut at x=0 on
        // narrow screens.
        if (zoom) map[16] = Box(max(0f, width - 96f * density), 0f, width, keyTop)
        // For split, the reported gap is the real distance between the pinned grids, not the
        // requested one.
        val actualGap = if (canal && arrangement == "split") width - gridWidth * 2f else gap
        return Result(map, modes, actualGap)
    }

    fun primaryLimit(width: Float, height: Float, hasLegends: Boolean, letter: Boolean = false): Float { val x = if (hasLegends) width * if (letter) 0.56f else 0.45f else width * 0.82f; val y = if (hasLegends) height * if (letter) 0.62f else 0.48f else height * if (letter) 0.72f else 0.62f; return min(x, y) }
    fun legendLimit(width: Float, height: Float, letter: Boolean = false): Float = min(width * if (letter) 0.24f else 0.18f, height * if (letter) 0.28f else 0.2f)
    fun centerBand(width: Float, height: Float, hasLegends: Boolean): Box { val fraction = if (hasLegends) 0.25f else 0.44f; return Box((0.5f - fraction) * width, (0.5f - fraction) * height, (0.5f + fraction) * width, (0.5f + fraction) * height) }
    /**
     * Each Direction ordinal indexes the eight offsets, which run row by row around the centre.
     * Each band is 0.24 of the key in size and centred 0.375 away from the middle.
     */
    fun legendBand(width: Float, height: Float, direction: Direction): Box { val d = listOf(-1 to -1, 0 to -1, 1 to -1, -1 to 0, 1 to 0, -1 to 1, 0 to 1, 1 to 1); val (dx, dy) = d[direction.ordinal]; val cx = dx * 0.375f + 0.5f; val cy = dy * 0.375f + 0.5f; return Box((cx - 0.12f) * width, (cy - 0.12f) * height, (cx + 0.12f) * width, (cy + 0.12f) * height) }
}
