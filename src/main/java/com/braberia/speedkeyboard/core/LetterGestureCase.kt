/*
 * Turns the tap, drag or return letter on the nine letter keys into a case-swapped letter for
 * circle and return gestures, and lists which return directions qualify. Each function first
 * rejects keys outside 0..8, numeric mode and the wrong gesture type. It then gives way to any
 * profile override stored in the matching mapping slots. Only after that does it resolve actions
 * through ConfiguredLayout and check them with KeyTypography. A null or empty result means the
 * gesture produces no case text.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import com.ibm.icu.text.BreakIterator
import java.util.Locale

object LetterGestureCase {
    fun circleText(
        key: Int,
        numeric: Boolean,
        gesture: Gesture,
        settings: AppSettings,
        uppercase: Boolean,
        locale: Locale,
    ): String? {
        // Out-of-range keys, numeric mode and non-circle gestures return null.
        if (key !in 0..8 || numeric || gesture !is Gesture.Circle) return null
        val profile = settings.configuration.active
        // An explicit override for this circle direction takes precedence, so no case text is
        // produced.
        if (
            profile.overrides.containsKey(
                Profile.mappingSlot(key, if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW", numeric),
            )
        ) {
            return null
        }
        // If the key's tap slot is overridden with a macro, the circle produces no case text.
        if (profile.overrides[Profile.mappingSlot(key, "TAP", numeric)]?.kind == "macro") return null
        // The circle gesture must still resolve to some action, and Action.None rejects it.
        if (ConfiguredLayout.resolve(key, gesture, numeric, settings, locale) == Action.None) return null
        // Only a Text tap action continues; any other action kind returns null.
        val tap = ConfiguredLayout.resolve(key, Gesture.Tap, numeric, settings, locale) as? Action.Text ?: return null
        if (!KeyTypography.isLetter(tap)) return null
        val iterator = BreakIterator.getCharacterInstance(locale)
        iterator.setText(tap.value)
        // Requires exactly one grapheme cluster: the first boundary after 0 must be the end and no
        // boundary may follow. A base letter plus a combining accent passes, "ab" stops at 1, and
        // an empty string fails because next() returns DONE.
        if (iterator.first() != 0 || iterator.next() != tap.value.length || iterator.next() != BreakIterator.DONE) {
            return null
        }
        // Every code point must be a letter or a combining mark, so accented letters pass but
        // digits or symbols return null.
        if (
            tap.value.codePoints().anyMatch { code ->
                !Character.isLetter(code) &&
                    Character.getType(code) !in setOf(
                        Character.NON_SPACING_MARK.toInt(),
                        Character.COMBINING_SPACING_MARK.toInt(),
                        Character.ENCLOSING_MARK.toInt(),
                    )
            }
        ) {
            return null
        }
        // The text is raised first when uppercase is set, then inverted: text that is all
        // uppercase and has a lowercase form becomes lowercase, and anything else is uppercased.
        // For example, tap "a" gives "a" when uppercase is set and "A" when it is not; uncased
        // letters come back unchanged.
        val text = if (uppercase) tap.value.uppercase(locale) else tap.value
        return if (text.uppercase(locale) == text && text.lowercase(locale) != text) {
            text.lowercase(locale)
        } else {
            text.uppercase(locale)
        }
    }

    fun returnText(
        key: Int,
        numeric: Boolean,
        gesture: Gesture,
        settings: AppSettings,
        uppercase: Boolean,
        locale: Locale,
    ): String? {
        // Same gate as circleText, here for return gestures.
        if (key !in 0..8 || numeric || gesture !is Gesture.Return) return null
        val profile = settings.configuration.active
        // An override on either the drag or the return slot for this direction cancels the case
        // text.
        if (
            listOf("DRAG_${gesture.direction}", "RETURN_${gesture.direction}").any {
                profile.overrides.containsKey(Profile.mappingSlot(key, it, numeric))
            }
        ) {
            return null
        }
        // Resolved with numeric false, which the gate above already guarantees.
        val drag = ConfiguredLayout.resolve(key, Gesture.Drag(gesture.direction), false, settings, locale) as? Action.Text
            ?: return null
        val returned = ConfiguredLayout.resolve(key, gesture, false, settings, locale)
        // The returned action is only checked to be a letter; its text is not used.
        if (!KeyTypography.isLetter(drag) || !KeyTypography.isLetter(returned)) return null
        // The output case is opposite to the flag: uppercase true gives the lowercase drag letter.
        return if (uppercase) drag.value.lowercase(locale) else drag.value.uppercase(locale)
    }

    fun returnDirections(
        key: Int,
        numeric: Boolean,
        settings: AppSettings,
        locale: Locale,
    ): Set<Direction> {
        if (key !in 0..8 || numeric) return emptySet()
        val profile = settings.configuration.active
        // A direction qualifies when neither of its slots is overridden and either drag and return
        // both resolve to letters, or the key is 5 and the direction is N or S, which skips the
        // letter check but not the override check.
        return Direction.entries.filter { direction ->
            listOf("DRAG_$direction", "RETURN_$direction").none {
                profile.overrides.containsKey(Profile.mappingSlot(key, it, numeric))
            } &&
                (
                    (
                        KeyTypography.isLetter(
                            ConfiguredLayout.resolve(key, Gesture.Drag(direction), numeric, settings, locale),
                        ) &&
                            KeyTypography.isLetter(
                                ConfiguredLayout.resolve(
                                    key,
                                    Gesture.Return(direction),
                                    numeric,
                                    settings,
                                    locale,
                                ),
                            )
                        ) || (key == 5 && direction in setOf(Direction.N, Direction.S))
                )
        }.toSet()
    }
}
