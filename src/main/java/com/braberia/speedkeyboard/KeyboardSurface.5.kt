package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.HapticFeedbackConstants
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.AiUpgradeHitPolicy
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.DisplayActionCache
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.LegendCase
import com.braberia.speedkeyboard.core.LetterGestureCase
import com.braberia.speedkeyboard.core.PrivateBindingLabel
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.util.Locale

/**
 * Keyboard view: gesture resolution, key labels, the AI upgrade hint
 * and the output of actions.
 */
class KeyboardSurface(context: Context, private val emit: (Action) -> Unit) : View(context) {
    private var onHideKeyboard: (() -> Unit)? = null
    private var onExactCaseText: ((String) -> Unit)? = null
    private var onPhysicalSpaceTap: (() -> Unit)? = null
    private var privateMode: Boolean = false
    private var resolveMacro: ((String) -> String)? = null
    private var selectionModeArmed: Boolean = false
    private var selectionActive: Boolean = false
    internal var phrasePointer: Int? = null
    private var locale: Locale = Locale.ENGLISH
    private var uppercaseLegends: Boolean = false
    private var symbols: Boolean = false
    private var caseLabel: String = "Lowercase"
    internal var settings: AppSettings = AppSettings()
    private val displayActions = DisplayActionCache()
    internal val bounds = LinkedHashMap<Int, RectF>()
    private val gridNumeric = emptyMap<Int, Boolean>()
    private var numeric = false
    private var keyboardTypeface: Typeface? = null
    internal val density = context.resources.displayMetrics.density
    private val aiHintMeasure = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)

    private fun copyShortcutsAllowed(id: Int): Boolean {
        val local = id % 100
        if (local != 10 || settings.options.zoom) return false
        // An override on any of these four slots disables the shortcuts, even one that resolves to
        // the default actions.
        val unbound = listOf("DRAG_N", "RETURN_N", "DRAG_NW", "RETURN_NW").all {
            Profile.mappingSlot(10, it, isNumeric(id)) !in profile.overrides
        }
        return unbound && action(id, Gesture.Drag(Direction.N)) == Action.Control(Command.COPY) &&
            action(id, Gesture.Return(Direction.N)) ==
            Action.Control(Command.SELECT_COPY_ALL) &&
            action(id, Gesture.Drag(Direction.NW)) ==
            Action.Control(Command.SELECT_CUT_ALL)
    }
    /**
     * Ids are grid * 100 + local key; a grid with no entry uses the view-wide numeric flag.
     */
    internal fun isNumeric(id: Int) = gridNumeric[id / 100] ?: numeric
    private fun allowsOpenCircle(id: Int): Boolean {
        // && binds tighter than ||, so this rejects zoom, and any local key outside 0..8 other
        // than 10.
        val local = id % 100; if (settings.options.zoom || local !in 0..8 && local != 10) return false
        return listOf("CIRCLE_CW", "CIRCLE_CCW").all { Profile.mappingSlot(local, it, isNumeric(id)) !in profile.overrides }
    }

    internal fun action(id: Int, gesture: Gesture): Action =
        ConfiguredLayout.resolve(id % 100, gesture, isNumeric(id), settings, locale, resolveMacro, symbols)

    private fun displayAction(id: Int, gesture: Gesture): Action =
        displayActions.resolve(id % 100, gesture, isNumeric(id), settings, locale, symbols, resolveMacro)

    private fun gestureOutput(
        id: Int,
        gesture: Gesture,
        action: Action,
        kind: String = "gesture",
        physicalSpace: Boolean = false,
    ) {
        val exactCaseText =
            LetterGestureCase.circleText(
                id % 100,
                isNumeric(id),
                gesture,
                settings,
                uppercaseLegends,
                locale,
            ) ?: LetterGestureCase.returnText(
                id % 100,
                isNumeric(id),
                gesture,
                settings,
                uppercaseLegends,
                locale,
            )
        // Exact-case text wins only when a callback is set, and it bypasses output(), so haptics
        // and feedback are repeated here. Circle text is tried before return text.
        if (exactCaseText != null && onExactCaseText != null) {
            if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            feedback(kind)
            onExactCaseText?.invoke(exactCaseText)
        } else {
            output(action, kind, physicalSpace)
        }
    }

    internal fun selectionAction(trace: GestureTrace, action: Action): Action {
        if (!selectionActive || trace.key % 100 != 13 || action !is Action.Control) return action
        val bounds = bounds[trace.key] ?: return action
        // Which selection end moves depends on the side of the key's horizontal centre where the
        // gesture started: left of it moves the start, otherwise the end.
        val first = trace.firstPoint.x < bounds.centerX()
        return Action.Control(when (action.command) {
            Command.LEFT -> if (first) Command.SELECTION_START_LEFT else Command.SELECTION_END_LEFT
            Command.RIGHT -> if (first) Command.SELECTION_START_RIGHT else Command.SELECTION_END_RIGHT
            Command.WORD_LEFT -> if (first) Command.SELECTION_START_WORD_LEFT else Command.SELECTION_END_WORD_LEFT
            Command.WORD_RIGHT -> if (first) Command.SELECTION_START_WORD_RIGHT else Command.SELECTION_END_WORD_RIGHT
            else -> return action
        })
    }
    private fun actionLabel(id: Int, gesture: Gesture, precomputed: Action? = null): String {
        val direction = when (gesture) {
                    Gesture.Tap -> "TAP"; Gesture.Hold -> "HOLD"
                    is Gesture.Drag -> "DRAG_${gesture.direction}"
                    is Gesture.Return -> "RETURN_${gesture.direction}"
                    is Gesture.Circle -> if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW"
                    Gesture.Cancel -> ""
                }
        // Cancel maps to an empty slot name.
        val binding = profile.overrides[Profile.mappingSlot(id % 100, direction, isNumeric(id))]
        // In private mode the redacted label replaces the action's legend.
        return PrivateBindingLabel.redacted(privateMode, binding?.kind) ?: label(
            LegendCase.display(precomputed ?: action(id, gesture), uppercaseLegends, locale, binding?.kind),
        )
    }
    private fun keyLabel(id: Int, precomputedTap: Action? = null): String =
        if (id % 100 == 10 && (precomputedTap ?: action(id, Gesture.Tap)) ==
            Action.Control(Command.NUMERIC)
        ) {
            // Shows the mode the toggle switches to.
            if (isNumeric(id)) "ABC" else "123"
        } else {
            actionLabel(id, Gesture.Tap, precomputedTap)
        }
    private fun label(action: Action): String = when (action) {
        is Action.Text -> action.value
        is Action.Control -> InterfaceText.text(context, when (action.command) {
            Command.LEFT -> "←"; Command.RIGHT -> "→"
            Command.AI_ACCOUNT -> "AI Upgrade"; Command.SETTINGS -> "Settings"
            Command.AI_WRITE -> "AI Write"; Command.SYMBOLS -> "Symbols"
            Command.GAMES -> "Games"; Command.CALCULATOR -> "Calculator"
            Command.CALENDAR -> "Calendar"; Command.LEARN_SPEED -> "Learn Speed"
            Command.PHRASES -> "Phrases"; Command.MACROS -> "Macros"
            Command.REMINDERS -> "Reminders"; Command.NOTEPAD -> "Notepad"
            Command.SELECT_ALL_TO_NOTEPAD -> "Save all to Notepad"
            Command.SELECT_COPY_ALL -> "Copy all"
            Command.SELECT_CUT_ALL -> "Cut all"
            Command.INPUT_METHOD_PICKER -> "Choose keyboard"
            Command.HIDE_KEYBOARD -> "Hide keyboard"
            Command.MENU -> "Menu"; Command.NUMERIC -> if (numeric) "ABC" else "123"
            Command.DELETE_ALL -> "Delete all text"
            Command.BACKSPACE -> "⌫"; Command.ENTER, Command.NEWLINE -> "↵"
            Command.SPACE -> "Space"; Command.UP -> "↑"; Command.DOWN -> "↓"
            Command.SHIFT -> "⇧"; Command.LOWERCASE -> "⇩"; Command.COMPOSE -> "◌"
            Command.TAB -> "⇥"
            else -> action.command.name.lowercase().replace('_', ' ')
        })
        Action.None -> ""
    }

    private fun aiHintLabel(): String = InterfaceText.text(context, "AI Upgrade ↗")

    /**
     * Font is 11sp capped at 18% of the inset height, then scaled by 0.8. At scaledDensity 2 and
     * height 100px: min(22, 18) * 0.8 = 14.4px.
     */
    private fun aiHintFontSize(inner: RectF): Float =
        (resources.displayMetrics.scaledDensity * 11f).coerceAtMost(inner.height() * 0.18f) * 0.80f

    private fun aiSpaceHintRect(id: Int): RectF? {
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val appearance = AppearanceThemes.resolve(profile.appearance, dark)
        // No hint on other keys, in selection mode, on the blank keyboard, with modifiers hidden,
        // during phrase entry, or when NE drag is not AI_ACCOUNT.
        if (id % 100 != 13 || selectionModeArmed || settings.options.blank ||
            !appearance.showModifiers ||
            phrasePointer != null ||
            displayAction(id, Gesture.Drag(Direction.NE)) !=
            Action.Control(Command.AI_ACCOUNT)
        ) {
            return null
        }
        val bounds = bounds[id] ?: return null
        val inset = RectF(bounds)
        // Gap in pixels, capped at 12% of the shorter side. At gapDp 4, density 2 and a 60px-tall
        // key: min(8, 7.2) = 7.2px.
        val inset0 = (appearance.gapDp * density).coerceAtMost(minOf(bounds.width(), bounds.height()) * 0.12f)
        inset.inset(inset0, inset0)
        aiHintMeasure.typeface = keyboardTypeface
        aiHintMeasure.textSize = aiHintFontSize(inset)
        val label = aiHintLabel()
        val textBounds = Rect()
        aiHintMeasure.getTextBounds(label, 0, label.length, textBounds)
        // Taking the larger of advance width and ink bounds keeps glyphs that overhang their
        // advance inside the pill.
        val widthValue = maxOf(aiHintMeasure.measureText(label), textBounds.width().toFloat())
        // Padding is 6.4dp (8dp * 0.8); the pill never exceeds 60% of the inset width.
        val pillWidth = (density * 8f * 0.80f + widthValue).coerceAtMost(inset.width() * 0.60f)
        val inset1 = inset.right - inset.width() * 0.005f
        val top = inset.top + inset.height() * 0.035f
        // Height is 22% of the inset height (0.275 * 0.8). For a 100px inset the pill spans 3.5px
        // to 25.5px from the top.
        return RectF(inset1 - pillWidth, top, inset1, top + inset.height() * 0.275f * 0.80f)
    }

    /**
     * Only local key 13 is affected. The policy receives whether each end of the trace lies in the
     * hint and whether TAP or DRAG_NE is overridden.
     */
    private fun spaceAreaAction(trace: GestureTrace, gesture: Gesture, action: Action?): Action? {
        if (trace.key % 100 != 13) return action
        val hint = aiSpaceHintRect(trace.key)
        val first = trace.firstPoint
        val last = trace.lastPoint
        return AiUpgradeHitPolicy.resolve(
            gesture, action,
            hint != null,
            hint?.contains(first.x, first.y) == true,
            hint?.contains(last.x, last.y) == true,
            Profile.mappingSlot(13, "TAP", isNumeric(trace.key)) in profile.overrides,
            Profile.mappingSlot(13, "DRAG_NE", isNumeric(trace.key)) in profile.overrides,
        )
    }
    private fun output(action: Action, kind: String = "gesture", physicalSpace: Boolean = false) {
        // HIDE_KEYBOARD goes to its callback and is never emitted.
        if (action == Action.Control(Command.HIDE_KEYBOARD)) {
            if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            feedback(kind)
            onHideKeyboard?.invoke()
            return
        }
        // None produces no haptics; feedback plays only for the "error" kind.
        if (action == Action.None) { if (kind == "error") feedback(kind); return }
        // Reads as "letters-numbers" OR (split AND splitNumbers); only then does NUMERIC flip
        // arrangementSwapped instead of being emitted.
        if (action == Action.Control(Command.NUMERIC) && !settings.options.zoom &&
            (settings.options.arrangement == "letters-numbers" ||
                settings.options.arrangement == "split" && settings.options.splitNumbers)
        ) {
            change(
                settings.copy(
                    options = settings.options.copy(
                        arrangementSwapped = !swapped,
                    ),
                ),
            )
            return
        }
        // The BLANK key toggles the blank keyboard.
        if (action == Action.Control(Command.BLANK)) {
            // BLANK toggles the setting without haptics, feedback or emit.
            change(
                settings.copy(
                    options = settings.options.copy(blank = !settings.options.blank),
                ),
            )
            return
        }
        if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        feedback(kind)
        // Without a callback, a physical space tap is emitted like any other action.
        if (physicalSpace && action == Action.Control(Command.SPACE) &&
            onPhysicalSpaceTap != null
        ) {
            onPhysicalSpaceTap?.invoke()
        } else {
            emit(action)
        }
    }
    private fun persistentStatus(): String {
        // The locale code is shown only when its language differs from the profile layout's;
        // private mode hides the profile name.
        val scope = if (privateMode) InterfaceText.text(context, "Private")
            else if (locale.language != Locale.forLanguageTag(profile.layoutTag).language) "${locale.language.uppercase(Locale.ROOT)} locale · ${profile.name}" else profile.name
        // trim drops the trailing space when caseLabel is empty and there is no bias suffix.
        return "Speed · $scope $caseLabel${if (profile.gestures.inwardLetterBias) InterfaceText.text(context, " · inward bias") else ""}".trim()
    }
    /**
     * Leftmost local key 13 across all grids; null when none has bounds.
     */
    private fun leftSpaceId(): Int? = bounds.entries.filter { it.key % 100 == 13 }
        .minByOrNull { it.value.left }?.key

}
