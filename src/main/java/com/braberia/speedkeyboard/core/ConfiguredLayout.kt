/*
 * Maps a key index and gesture to an Action for the active profile. resolve calls resolveRaw,
 * which tries in order a per-slot override, fixed command cells on key 13, phonetic remapping,
 * script remapping and the Layout base tables, then applies the decimal separator and native
 * digits. With the visible-only option on, resolve then hides actions on keys 0..8 whose legend
 * would not be shown.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.conversion.ScriptLayouts
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Resolves the action for one key and gesture from the active profile:
 * user overrides first, then the fixed command cells, phonetic and script
 * remaps of the letter cells, and finally the base layout.
 */
object ConfiguredLayout {
    /**
     * Locale and symbol visibility default to the active profile's layout tag and appearance;
     * resolveMacro lets override bindings look up macros by reference.
     */
    fun resolve(
        key: Int,
        g: Gesture,
        num: Boolean,
        settings: AppSettings,
        locale: Locale = Locale.forLanguageTag(settings.configuration.active.layoutTag),
        resolveMacro: ((String) -> String?)? = null,
        symbols: Boolean = settings.configuration.active.appearance.showSymbols,
    ): Action {
        val resolved = resolveRaw(
            key,
            g,
            num,
            settings,
            locale,
            resolveMacro,
            symbols,
        )
        // Outside visible-only mode, and for keys other than the letter cells 0..8, the raw action
        // is returned unfiltered.
        if (!settings.options.visibleOnly || key !in 0..8) return resolved
        if (settings.options.blank) return Action.None
        // Holds survive visible-only filtering only in numeric mode.
        if (g == Gesture.Hold && !num) return Action.None
        // A Return is judged by the legend of the Drag in the same direction, e.g. Return NE on
        // key 3 is dropped when Drag NE on key 3 is not visible; taps, circles and numeric holds
        // get no legend check.
        val label = when (g) {
            is Gesture.Drag -> resolved
            is Gesture.Return ->
                resolveRaw(
                    key,
                    Gesture.Drag(g.direction),
                    num,
                    settings,
                    locale,
                    resolveMacro,
                    symbols,
                )
            else -> null
        }
        if (label != null && !LegendVisibility.visible(
                label,
                settings.configuration.active.appearance,
                symbols,
            )
        )
            return Action.None
        return resolved
    }

    private fun resolveRaw(
        key: Int,
        gesture: Gesture,
        numericMode: Boolean,
        settings: AppSettings,
        layoutLocale: Locale = Locale.forLanguageTag(settings.configuration.active.layoutTag),
        resolveMacro: ((String) -> String?)? = null,
        symbolLegendVisible: Boolean = settings.configuration.active.appearance.showSymbols,
    ): Action {
        val profile = settings.configuration.active
        val layout = ScriptLayouts.get(profile.layoutTag)

        // Key 16 never produces an action, not even through an override.
        if (key == 16) return Action.None

        // The slot name, key and numeric mode together form the override lookup key, e.g. Drag N
        // gives "DRAG_N".
        val slot = when (gesture) {
            Gesture.Tap -> "TAP"
            Gesture.Hold -> "HOLD"
            is Gesture.Drag -> "DRAG_${gesture.direction}"
            is Gesture.Return -> "RETURN_${gesture.direction}"
            is Gesture.Circle -> if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW"
            Gesture.Cancel -> ""
        }
        // A user override wins over everything below; its binding builds the action, resolving
        // macro references through resolveMacro when one is given.
        profile.overrides[Profile.mappingSlot(key, slot, numericMode)]?.let { binding ->
            return binding.action { ref -> resolveMacro?.invoke(ref) }
        }
        // Drag N on key 13 toggles symbol legends only when symbol hints by swipe are enabled,
        // otherwise it does nothing.
        if (key == 13 && gesture == Gesture.Drag(Direction.N))
            return if (settings.options.symbolHintsSwipe)
                Action.Control(Command.SYMBOL_LEGENDS) else Action.None
        // In technical mode the NE and NW drags and returns on key 13 become modifier and escape
        // commands; because this runs first, Drag NE gives CTRL there and AI_ACCOUNT only when
        // technical mode is off.
        if (gesture is Gesture.Drag && key == 13 && settings.options.technical) when (gesture.direction) {
            Direction.NE -> return Action.Control(Command.CTRL)
            Direction.NW -> return Action.Control(Command.ALT)
            else -> {}
        }
        if (gesture is Gesture.Return && key == 13 && settings.options.technical) when (gesture.direction) {
            Direction.NE -> return Action.Control(Command.ESCAPE)
            Direction.NW -> return Action.Control(Command.FUNCTION_KEYS)
            else -> {}
        }
        if (key == 13 && gesture == Gesture.Drag(Direction.NE))
            return Action.Control(Command.AI_ACCOUNT)

        // Phonetic profiles keep the English map and pass its text results
        // through the script's phonetic table. The Russian and Ukrainian
        // phonetic profiles put fixed punctuation on two cells first.
        if (!numericMode && key < 9 && profile.layoutTag.endsWith("-phonetic")) {
            val english = when (gesture) {
                Gesture.Tap -> Layout.tap(key, false)
                is Gesture.Drag -> Layout.drag(key, gesture.direction, false)
                is Gesture.Return -> Layout.returning(key, gesture.direction, false, layoutLocale)
                is Gesture.Circle -> Layout.circle(key, false, false, layoutLocale)
                else -> null
            }
            // The fixed punctuation replaces the English result before the phonetic table, so it
            // is converted too.
            val fixed = if (gesture is Gesture.Drag && (profile.layoutTag == "ru-phonetic" || profile.layoutTag == "uk-phonetic")) {
                when (key to gesture.direction) {
                    7 to Direction.NW -> Action.Text("(")
                    7 to Direction.NE -> Action.Text(")")
                    8 to Direction.N -> Action.Text("\"")
                    8 to Direction.NE -> Action.Text("'")
                    else -> null
                }
            } else null
            // Only Text results are converted; when the table has no entry the English action is
            // kept as it is.
            val phonetic = (fixed ?: english)?.let {
                val out = if (it is Action.Text)
                    ScriptLayouts.phonetic(profile.layoutTag, it.value) else null
                if (out != null) {
                    // Return and Circle are the uppercase gestures, so their converted text is
                    // uppercased in the layout locale.
                    val caseRequested = gesture is Gesture.Return || gesture is Gesture.Circle
                    Action.Text(if (caseRequested) out.uppercase(layoutLocale) else out)
                } else it
            }
            // A null here, as for holds and cancels, falls through to the later steps.
            if (phonetic != null) return phonetic
        }

        // Script profiles remap the taps and directional gestures of the letter cells.
        if (!numericMode && key < 9 && !layout.preserveEnglishMap) {
            // Drag and Return index the directional table by direction ordinal, and a missing
            // entry gives Action.None rather than the English character; holds and cancels fall
            // through.
            when (gesture) {
                Gesture.Tap -> return Action.Text(layout.taps[key])
                is Gesture.Drag -> return layout.directional(key, gesture.direction.ordinal)
                    ?.let { Action.Text(it) } ?: Action.None
                is Gesture.Circle -> return Action.Text(layout.taps[key].uppercase(layoutLocale))
                is Gesture.Return -> return layout.directional(key, gesture.direction.ordinal)
                    ?.uppercase(layoutLocale)?.let { Action.Text(it) } ?: Action.None
                else -> {}
            }
        }

        // The calculator order is passed to the base lookups that place digits: taps,
        // hold-for-digits and circles.
        val effectiveOrder = profile.gestures.calculatorOrder
        val action = when {
            gesture == Gesture.Tap -> Layout.tap(key, numericMode, effectiveOrder)
            // Hold gives the cell's digit on keys 0..8 when hold-for-digits is on; key 13 gives
            // the keyboard picker in numeric mode and "0" otherwise; key 9 always opens the
            // picker.
            gesture == Gesture.Hold -> when {
                key in 0..8 && profile.gestures.holdForDigits ->
                    Action.Text(Layout.digit(key, effectiveOrder))
                key == 13 -> if (numericMode) Action.Control(Command.INPUT_METHOD_PICKER)
                else Action.Text("0")
                key == 9 -> Action.Control(Command.INPUT_METHOD_PICKER)
                else -> Action.None
            }
            gesture is Gesture.Drag -> Layout.drag(key, gesture.direction, numericMode)
            gesture is Gesture.Return -> Layout.returning(key, gesture.direction, numericMode, layoutLocale)
            gesture is Gesture.Circle -> Layout.circle(key, numericMode, effectiveOrder, layoutLocale)
            else -> Action.None
        }

        // Numeric mode uses the locale's decimal separator instead of a fixed dot.
        if (numericMode && (key == 15 && gesture == Gesture.Tap ||
                key == 14 && gesture == Gesture.Drag(Direction.N))) {
            // For example a German locale yields "," where an English one yields ".".
            return Action.Text(
                DecimalFormatSymbols.getInstance(layoutLocale).decimalSeparator.toString(),
            )
        }
        // Single ASCII digits are replaced by the script's own digit characters.
        if (action is Action.Text && action.value.length == 1) action.value[0].let { character ->
            if (character in '0'..'9') character - '0' else null
        }?.let { nativeDigit -> return Action.Text(layout.digits[nativeDigit].toString()) }
        // Controls, None and text other than a single ASCII digit come back as produced; results
        // from overrides, phonetic and script remapping returned earlier never get native digits
        // or the locale separator.
        return action
    }
}
