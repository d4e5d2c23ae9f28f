/*
 * Tracks Shift and Caps state for arcade practice and finds which visible key gesture on the
 * course types a target string. control() moves the case state, and text() applies it and releases
 * one-shot Shift after a letter. hint() asks find() for a route in the current case first, then in
 * the opposite case, and caches the resulting Hint per target and case state. find() produces each
 * route's text through output() and keeps the best-ranked match. Call updateCourse() whenever the
 * course changes, since cached hints refer to the old course's routes.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.LetterGestureCase
import java.util.Locale

class ArcadeCaseInput(private var course: GuidedCourse) {
    var shift = false
        private set
    var caps = false
        private set
    /**
     * Keyed by target and uppercase state; null results are stored too, so a target with no route
     * is not searched again.
     */
    private val hints = mutableMapOf<Pair<String, Boolean>, Hint?>()

    val uppercase: Boolean get() = shift || caps

    fun updateCourse(value: GuidedCourse) {
        course = value
        hints.clear()
    }

    /**
     * Repeated SHIFT presses cycle: off gives Shift, Shift gives Caps, and Caps (with Shift false)
     * gives Shift again. LOWERCASE clears both, and other commands leave the state unchanged.
     */
    fun control(command: Command) {
        if (command == Command.SHIFT) {
            if (shift) {
                shift = false
                caps = true
            } else {
                shift = true
                caps = false
            }
        } else if (command == Command.LOWERCASE) {
            shift = false
            caps = false
        }
    }

    /**
     * exactCase skips uppercasing, but a letter in the value still releases Shift.
     */
    fun text(value: String, exactCase: Boolean = false): String {
        val output = if (uppercase && !exactCase) value.uppercase(course.locale) else value
        // A typed letter releases one-shot Shift; Caps stays on.
        if (value.any(Char::isLetter)) {
            shift = false
        }
        return output
    }

    /**
     * Lower ranks are preferred, so a letter tap scores 0 and a numeric drag scores 11.
     */
    private fun rank(route: GuidedCourse.Route) = (if (route.numeric) 10 else 0) + when {
        route.gesture == Gesture.Tap -> 0
        route.gesture is Gesture.Drag -> 1
        else -> 2
    }

    private fun output(key: Int, numeric: Boolean, gesture: Gesture, armed: Boolean): String? {
        // Circle and return helpers deliver their own exact text; otherwise fall back to the layout's text action.
        val exact = LetterGestureCase.circleText(
            key,
            numeric,
            gesture,
            course.settings,
            armed,
            course.locale,
        ) ?: LetterGestureCase.returnText(
            key,
            numeric,
            gesture,
            course.settings,
            armed,
            course.locale,
        )
        // Uppercased when armed, so plain text actions follow the case state.
        val ordinary = (ConfiguredLayout.resolve(key, gesture, numeric, course.settings, course.locale)
            as? Action.Text)?.value
            ?.let { if (armed) it.uppercase(course.locale) else it }
        return exact ?: ordinary
    }

    /**
     * Each match is copied with its produced text as the action, and armed letter keys below 9 get
     * an uppercased label. Ties in rank put counterclockwise circles before clockwise ones.
     */
    private fun find(target: String, armed: Boolean): GuidedCourse.Route? = course.routes
        .asSequence()
        .filter { it.visibleOnSurface && it.action is Action.Text }
        .mapNotNull { route ->
            output(route.key, route.numeric, route.gesture, armed)?.takeIf { it == target }
                ?.let { matched ->
                    route.copy(
                        action = Action.Text(matched),
                        keyLabel = if (armed && !route.numeric && route.key < 9) {
                            route.keyLabel.uppercase(course.locale)
                        } else route.keyLabel,
                    )
                }
        }
        .sortedWith(
            compareBy<GuidedCourse.Route> { rank(it) }
                .thenBy { (it.gesture as? Gesture.Circle)?.clockwise == true }
        )
        .firstOrNull()

    private fun makeHint(
        route: GuidedCourse.Route,
        changeCase: Boolean,
        armed: Boolean,
    ): Hint {
        val circle = route.gesture as? Gesture.Circle
        // Only counterclockwise circles are checked, by asking what a clockwise circle on the same
        // key produces.
        val oppositeWorks = circle != null && !circle.clockwise &&
            output(route.key, route.numeric, Gesture.Circle(true), armed) == route.output
        return Hint(route, changeCase, armed, oppositeWorks)
    }

    fun hint(target: String): Hint? {
        val key = target to uppercase
        // Returns cached nulls as well; containsKey tells them apart from absent entries.
        if (hints.containsKey(key)) return hints[key]
        val direct = find(target, uppercase)
        val alternate = find(target, !uppercase)
        val value = when {
            direct != null -> makeHint(direct, changeCase = false, uppercase)
            // Hint.uppercase records the opposite case, which is the case the player must switch
            // to.
            alternate != null -> makeHint(alternate, changeCase = true, !uppercase)
            else -> null
        }
        // Clears the whole cache once it holds 104 entries, bounding its size.
        if (hints.size >= 104) hints.clear()
        hints[key] = value
        return value
    }

    /**
     * Ignores the current case state and the cache; it only checks that some route types the
     * target in either case.
     */
    fun canType(target: String) = find(target, false) != null || find(target, true) != null

    data class Hint(
        val route: GuidedCourse.Route,
        val changeCase: Boolean,
        val uppercase: Boolean,
        // Set only when a clockwise circle on the same key delivers the same output.
        val oppositeCircleWorks: Boolean = false,
    ) {
        val instruction: String get() {
            val prefix = when {
                !changeCase -> ""
                uppercase -> "Tap Shift for one letter, then "
                else -> "Tap Reset to lowercase, then "
            }
            val gesture = route.instruction
                .replace("counterclockwise", "anticlockwise", ignoreCase = false)
                .let {
                    // Lowercases the first letter so the gesture reads on from the prefix, e.g.
                    // "Tap Reset to lowercase, then tap …".
                    if (changeCase && it.isNotEmpty()) {
                        it[0]
                            .toString()
                            .lowercase(Locale.ROOT) + it.substring(1)
                    } else {
                        it
                    }
                }
            val alternative = if (oppositeCircleWorks) " Clockwise works too." else ""
            return prefix + gesture + alternative
        }
    }

    companion object {
        /**
         * Only single letters A–Z or a–z are described, e.g. "Q" gives "uppercase Q"; anything
         * else, such as "ab" or "1", is returned unchanged.
         */
        fun describe(letter: String): String {
            val value = letter.singleOrNull()
            return when {
                value in 'A'..'Z' -> "uppercase $letter"
                value in 'a'..'z' -> "lowercase $letter"
                else -> letter
            }
        }
    }
}
