/*
 * Classifies a finished touch trace on the 3×3 key grid into a zoom-mode result. Large circles map
 * to SELECT_ALL or VOICE. Long horizontal or corner-to-corner swipes map to editing commands, with
 * Return gestures and Drag gestures bound to different commands. Anything unmatched becomes
 * Ordinary.
 */
package com.braberia.speedkeyboard.core

import kotlin.math.abs

object ZoomGestures {
    fun resolve(trace: GestureTrace, pitchX: Float, pitchY: Float, longPitches: Float = 1.5f, gridLeft: Float? = null,
        gridTop: Float? = null): ZoomResult {
        // Callers must keep the long-swipe threshold between 1.5 and 3 key pitches, or require
        // throws.
        require(longPitches in 1.5f..3f)
        val p = trace.snapshot()
        if (p.size < 2) return ZoomResult.Ordinary
        val first = p.first(); val last = p.last(); val gesture = trace.resolve()
        val w = p.maxOf { it.x } - p.minOf { it.x }; val h = p.maxOf { it.y } - p.minOf { it.y }
        if (gesture is Gesture.Circle && w >= 2 * pitchX && h >= 2 * pitchY)
            return resolveCommand(if (gesture.clockwise) Command.SELECT_ALL else Command.VOICE)
        // A Return gesture comes back toward its start, so the farthest point is measured instead
        // of the last one.
        val far = if (gesture is Gesture.Return) p.maxBy { GestureTrace.distance(first, it) } else last
        val dx = far.x - first.x; val dy = far.y - first.y
        val row = trace.key / 3; val col = trace.key % 3
        // Without a known origin, the first touch is taken as the key's centre: key 3 (row 1, col
        // 0) touched at (50,150) with pitch 100 gives left 0, top 0.
        val left = gridLeft ?: (first.x - (col + .5f) * pitchX); val top = gridTop ?: (first.y - (row + .5f) * pitchY)
        // Despite its name, this is true when the end point stays inside the starting key's row
        // band.
        val outsideRow = far.y >= top + row * pitchY && far.y < top + (row + 1) * pitchY
        val leavesLeft = far.x < left + pitchX; val leavesRight = far.x >= left + 2 * pitchX; val leavesTop = far.y < top + pitchY; val leavesBottom = far.y >= top + 2 * pitchY
        val horizontal = abs(dx) >= longPitches * pitchX && outsideRow && GestureTrace.direction(dx, dy, null) in setOf(Direction.E, Direction.W)
        // For example, a drag from (50,150) to (260,160) is 210 ≥ 150 wide, stays in the row and
        // ends in column 2, so it crosses if the direction reads E.
        val cross = horizontal && ((col == 0 && dx > 0 && leavesRight) || (col == 2 && dx < 0 && leavesLeft))
        // Diagonal swipes from the corner keys (0, 2, 6, 8) across the whole grid
        val downRight = trace.key == 0 && dx >= longPitches * pitchX && dy >= longPitches * pitchY && leavesRight && leavesBottom
        val downLeft = trace.key == 2 && dx <= -longPitches * pitchX && dy >= longPitches * pitchY && leavesLeft && leavesBottom
        val upRight = trace.key == 6 && dx >= longPitches * pitchX && dy <= -longPitches * pitchY && leavesRight && leavesTop
        val upLeft = trace.key == 8 && dx <= -longPitches * pitchX && dy <= -longPitches * pitchY && leavesLeft && leavesTop
        // Return gestures are checked separately, so a return and a plain drag along the same path
        // yield different commands.
        if (gesture is Gesture.Return) return when {
            downRight || downLeft -> ZoomResult.Exit
            cross -> resolveCommand(if (dx > 0) Command.RIGHT else Command.LEFT)
            upRight -> resolveCommand(Command.NUMERIC)
            upLeft -> resolveCommand(Command.NEXT_PROFILE)
            else -> ZoomResult.Ordinary
        }
        return when {
            gesture is Gesture.Drag && cross -> resolveCommand(if (dx > 0) Command.SPACE else Command.BACKSPACE)
            gesture is Gesture.Drag && downRight -> resolveCommand(Command.SPACE); gesture is Gesture.Drag && downLeft -> resolveCommand(Command.BACKSPACE)
            // An up-left drag has no branch here and falls through to Ordinary, while Cancel
            // yields an explicit no-op output.
            gesture is Gesture.Drag && upRight -> resolveCommand(Command.ENTER); gesture == Gesture.Cancel -> ZoomResult.Output(Action.None)
            else -> ZoomResult.Ordinary
        }
    }
    private fun resolveCommand(command: Command) = ZoomResult.Output(Action.Control(command))
}
