/*
 * Tracks one learner's response to a guided exercise. act applies typed characters and editing
 * commands to text and cursor, counting a mistake when inserted text does not match the target at
 * the cursor. correctionMessage and next read the same state to explain the first divergence and
 * suggest the next keyboard route. Input is ignored while paused or once text equals the target.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.TextTools

/** Applies learner input to an exercise response, counting characters that do not match the target as mistakes. */
class GuidedAttempt(val exercise: GuidedCourse.Exercise) {
    var text = exercise.seed
        private set
    var cursor = text.length
        private set
    var mistakes = 0
        private set
    var paused = false
    var usedHint = false

    val complete: Boolean get() = text == exercise.target

    fun act(action: Action): Boolean {
        if (paused || complete) return false
        when (action) {
            is Action.Text -> {
                // Accepts exactly one code point, so a surrogate pair counts as one. Control
                // characters are rejected except newline.
                if (action.value.codePointCount(0, action.value.length) != 1 ||
                    action.value.codePoints().anyMatch { Character.isISOControl(it) && it != '\n'.code }
                ) return false
                // Limits the response to 256 UTF-16 units; rejected input returns false and
                // changes nothing.
                if (text.length + action.value.length > 256) return false
                // Matches against the target at the cursor, not at the end. With target "abc" and
                // cursor 1, typing "b" is correct. The count stops growing at 10,000.
                if (!exercise.target.startsWith(action.value, cursor)) mistakes = (mistakes + 1).coerceAtMost(10_000)
                text = text.substring(0, cursor) + action.value + text.substring(cursor)
                cursor += action.value.length
            }
            is Action.Control -> when (action.command) {
                // Space and Enter go through the text path, so they are validated and scored like
                // typed characters.
                Command.SPACE -> return act(Action.Text(" "))
                Command.ENTER, Command.NEWLINE -> return act(Action.Text("\n"))
                Command.BACKSPACE -> {
                    val start = TextTools.previousGrapheme(text, cursor)
                    text = text.removeRange(start, cursor)
                    cursor = start
                }
                Command.DELETE_FORWARD -> {
                    val end = TextTools.nextGrapheme(text, cursor)
                    text = text.removeRange(cursor, end)
                }
                Command.DELETE_ALL -> { text = ""; cursor = 0 }
                Command.LEFT -> cursor = TextTools.previousGrapheme(text, cursor)
                Command.RIGHT -> cursor = TextTools.nextGrapheme(text, cursor)
                Command.DOCUMENT_START -> cursor = 0
                Command.DOCUMENT_END -> cursor = text.length
                else -> return false
            }
            else -> return false
        }
        return true
    }

    /** One concise explanation of the first point where the response departs from the target. */
    fun correctionMessage(): String? {
        if (exercise.target.startsWith(text)) return null
        val entered = text.codePoints().toArray()
        val expected = exercise.target.codePoints().toArray()
        val index = entered.indices.firstOrNull {
            it >= expected.size || entered[it] != expected[it]
        } ?: return null
        return if (index >= expected.size) {
            "There is an extra “${shown(entered[index])}” after the target."
        } else {
            "Your text has “${shown(entered[index])}” where “${shown(expected[index])}” is needed."
        }
    }

    private fun shown(cp: Int) = GuidedCourse.display(String(Character.toChars(cp)))

    /** The next route toward the target, keeping the matching prefix and correcting from the first error. */
    fun next(course: GuidedCourse, preferredNumeric: Boolean? = null): GuidedCourse.Route? {
        if (complete) return null
        var common = 0
        while (common < text.length && common < exercise.target.length && text[common] == exercise.target[common]) common += 1
        // If only the high surrogate of a pair matched, the match stops before it, so the whole
        // code point is treated as wrong.
        if (common in 1..<text.length && Character.isLowSurrogate(text[common])) common -= 1
        if (text.length > common) {
            // When there is text past the match, the learner erases it with backspace if the
            // cursor is beyond the match. Otherwise they first move right toward it.
            return if (cursor > common) course.routeFor(Command.BACKSPACE) else course.routeFor(Command.RIGHT)
        }
        if (cursor < text.length) return course.routeFor(Command.RIGHT)
        if (common >= exercise.target.length) return null
        val cp = exercise.target.codePointAt(common)
        val character = String(Character.toChars(cp))
        // With a mode preference, the preference is passed to routeFor; otherwise the course picks
        // the route.
        return preferredNumeric?.let { course.routeFor(character, it) } ?: course.routeFor(character)
    }
}
