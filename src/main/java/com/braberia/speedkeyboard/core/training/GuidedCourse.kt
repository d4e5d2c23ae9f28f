/*
 * Turns the user's settings into a set of typing lessons. It first makes a sandboxed copy of the
 * settings. It then resolves every gesture on every key, in both the letter and numeric layers,
 * into Route records. Those routes are filtered into taps, slides, digits and case variants, and
 * lessons are assembled from them; any lesson whose targets can't be typed is marked unavailable.
 * Properties initialise in declaration order, and each reads earlier ones: settings, then locale,
 * routes, fingerprint, the filtered lists and finally lessons. routeFor and canType let callers
 * find how to produce a character or command from the same routes.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.LetterGestureCase
import com.braberia.speedkeyboard.core.config.AiOptions
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Binding
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.QuickPhrase
import java.security.MessageDigest
import java.util.Locale

/** Guided typing lessons built from the bindings of the active profile. */
class GuidedCourse(source: AppSettings) {
    /**
     * One way to produce an action: a key index, a gesture, a layer (numeric or letter), the
     * resolved action, and a label taken from what the key does on a tap.
     */
    data class Route(
        val key: Int,
        val gesture: Gesture,
        val numeric: Boolean,
        val action: Action,
        val keyLabel: String,
        val visibleOnSurface: Boolean = true,
    ) {
        /**
         * Text the route types. Space and Enter/Newline map to their characters, and any other
         * control gives null. So Backspace or arrow routes never satisfy canType.
         */
        val output: String? get() = when {
            action is Action.Text -> action.value
            action == Action.Control(Command.SPACE) -> " "
            action == Action.Control(Command.ENTER) || action == Action.Control(Command.NEWLINE) -> "\n"
            else -> null
        }
        /**
         * The else branch covers Hold and any other gesture type, which get a generic cue.
         */
        val directionCue: String get() = when {
            gesture == Gesture.Tap -> "● Tap"
            gesture is Gesture.Drag -> "${arrow(gesture.direction)} Slide"
            gesture is Gesture.Return -> "${arrow(gesture.direction)} ↩ Return"
            gesture is Gesture.Circle -> if (gesture.clockwise) "↻ Circle" else "↺ Circle"
            else -> "Action controls"
        }
        /**
         * A route is hidden only when zoom is on and its key index is 9 or more. Its hint names
         * the output in display form, or falls back to the key label.
         */
        val instruction: String get() {
            if (!visibleOnSurface) {
                val label = output?.let { display(it) } ?: keyLabel
                return "This key is outside the Zoom grid. Use Exit Zoom on the keyboard, then follow this gesture for $label."
            }
            // The label is blank when a key's tap types a lone space; then the 1-based index is
            // used, so key 3 reads "key 4".
            val position = keyLabel.ifBlank { "key ${key + 1}" }
            return when {
                gesture == Gesture.Tap -> "Tap $position."
                gesture is Gesture.Drag -> "Start on $position, slide ${direction(gesture.direction)}, then lift."
                gesture is Gesture.Return -> "Start on $position, slide ${direction(gesture.direction)}, return along the same path, then lift."
                gesture is Gesture.Circle -> "Start on $position, draw a small ${if (gesture.clockwise) "clockwise" else "counterclockwise"} circle, then lift."
                else -> "Use the action controls below."
            }
        }
        private fun arrow(value: Direction) = when (value) {
            Direction.N -> "↑"; Direction.NE -> "↗"; Direction.E -> "→"; Direction.SE -> "↘"
            Direction.S -> "↓"; Direction.SW -> "↙"; Direction.W -> "←"; Direction.NW -> "↖"
        }
    }

    /**
     * seed pre-fills the practice field; editing exercises use it to start with extra characters
     * the learner must delete.
     */
    data class Exercise(val target: String, val seed: String = "", val title: String = "Copy this")

    /**
     * A lesson with a non-null unavailable reason always has no exercises and no demonstration.
     */
    data class Lesson(
        val id: String,
        val title: String,
        val summary: String,
        val exercises: List<Exercise>,
        val demonstration: Route?,
        val unavailable: String? = null,
    )

    /** Sandboxed copy of the user's settings used for practice. */
    val settings = sandboxSettings(source)
    /**
     * The active profile's layout tag drives both layout resolution and the case-insensitive
     * letter comparisons below.
     */
    val locale: Locale = Locale.forLanguageTag(settings.configuration.active.layoutTag)

    /**
     * The list has 19 gestures per key: one tap, eight drags, eight returns and two circles. With
     * 14 letter-layer keys and 15 numeric ones, that allows at most 551 routes.
     */
    val routes: List<Route> = buildRoutes(
        gestures = listOf(Gesture.Tap) +
            Direction.entries.map { Gesture.Drag(it) } +
            Direction.entries.map { Gesture.Return(it) } +
            listOf(Gesture.Circle(true), Gesture.Circle(false)),
        routeSettings = settings,
    )
    /**
     * A 64-character lowercase hex SHA-256 over the profile id, the layout tag and every kept
     * route. Any change to bindings that alters a route changes it.
     */
    val fingerprint: String = run {
        var sandbox = settings
        val active = sandbox.configuration.active
        val hydratedActive = active.overrides.toMutableMap()
        // For the fingerprint only, unbound default drags that open the games or
        // calculator controls are counted as their symbols.
        val defaultLayoutVisible = settings.copy(
            options = settings.options.copy(visibleOnly = false),
        )
        // Only key 0 in each layer is checked, for a north-west drag and a south drag.
        for (numeric in listOf(false, true)) {
            for ((direction, command, symbol) in listOf(
                Triple(Direction.NW, Command.GAMES, "±"),
                Triple(Direction.S, Command.CALCULATOR, "…"),
            )) {
                val slot = Profile.mappingSlot(0, "DRAG_$direction", numeric)
                // Slots the user already bound are left alone, so only default bindings get
                // replaced by symbols.
                if (active.overrides.containsKey(slot)) continue
                // Resolved against a copy with visibleOnly off, so the default layout's full set
                // of bindings is seen.
                val resolved = ConfiguredLayout.resolve(
                    0,
                    Gesture.Drag(direction),
                    numeric,
                    defaultLayoutVisible,
                    locale,
                )
                if (resolved == Action.Control(command)) {
                    hydratedActive[slot] = Binding("text", symbol)
                }
            }
        }
        // A new settings object is built only when a symbol was added. Otherwise sandbox keeps the
        // same reference and the identity check below reuses routes.
        if (hydratedActive != active.overrides) {
            sandbox = settings.copy(configuration = settings.configuration.copy(
                profiles = settings.configuration.profiles.map {
                    if (it.id == active.id) it.copy(overrides = hydratedActive) else it
                },
            ))
        }
        val signatureRoutes = if (sandbox === settings) routes else buildRoutes(
            gestures = listOf(Gesture.Tap) +
                Direction.entries.map { Gesture.Drag(it) } +
                Direction.entries.map { Gesture.Return(it) } +
                listOf(Gesture.Circle(true), Gesture.Circle(false)),
            routeSettings = sandbox,
        )
        // joinToString with no separator argument joins routes with ", ". Gesture and Action
        // appear through their toString forms.
        val payload = "learn-v1|${settings.configuration.active.id}|${settings.configuration.active.layoutTag}|" +
            signatureRoutes.joinToString { "${it.key}/${it.gesture}/${it.numeric}/${it.action}" }
        MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Single letters tapped on the first nine letter-layer keys. distinctBy keeps the first route
     * for each letter. The !! holds because the action was just checked to be Text.
     */
    private val usableTaps = routes.filter {
        !it.numeric && it.key < 9 && it.gesture == Gesture.Tap && it.action is Action.Text && it.output!!.codePoints().allMatch(Character::isLetter)
    }.distinctBy { it.output }
    private val usableLetters = routes.filter {
        !it.numeric && it.key < 9 && it.gesture is Gesture.Drag && it.action is Action.Text && it.output!!.codePoints().allMatch(Character::isLetter)
    }.distinctBy { it.output }
    /**
     * The == true comparison drops routes whose output is null, such as numeric-layer controls.
     */
    private val numberRoutes = routes.filter {
        it.numeric && it.gesture == Gesture.Tap && it.output?.codePoints()?.allMatch(Character::isDigit) == true
    }.distinctBy { it.output }
    /**
     * A circle is compared with the tap on its key; a return is compared with the letter-layer
     * drag in the same direction on its key. The variant is kept when it differs from that base
     * but matches it ignoring case. For example, tap "a" with circle "A" qualifies, and circle "A"
     * with tap "A" does not.
     */
    private val caseVariants = routes.filter { variant ->
        val base = when (val gesture = variant.gesture) {
            is Gesture.Circle -> routeTap(variant)?.output
            is Gesture.Return -> routes.firstOrNull {
                it.key == variant.key && !it.numeric && it.gesture == Gesture.Drag(gesture.direction)
            }?.output
            else -> null
        }
        !variant.numeric && variant.action is Action.Text && variant.output!!.codePoints().allMatch(Character::isLetter) &&
            base != null && variant.output != base && variant.output?.lowercase(locale) == base.lowercase(locale)
    }.map { preferCounterclockwise(it) }.distinctBy { it.output }

    val lessons: List<Lesson> = run {
        // Joins the outputs of the first count routes; an empty list yields "".
        fun sample(values: List<Route>, count: Int = 3) = values.take(count).joinToString("") { it.output.orEmpty() }
        val letterCandidates = usableTaps + usableLetters
        // Returns the first candidate that can be typed with allowedRoutes, else the fallback,
        // which is not checked here.
        fun phrase(values: List<String>, fallback: String, allowedRoutes: List<Route> = routes) =
            values.firstOrNull { text -> canType(text, allowedRoutes) } ?: fallback
        // Restricted to taps, so the first lesson's everyday word needs no slides.
        val firstWord = phrase(listOf("hi", "tea", "a"), sample(usableTaps), usableTaps)
        val simpleSentence = phrase(listOf("hello", "salut", "hi"), sample(letterCandidates), letterCandidates)
        // Checked against all routes, so it needs a route that outputs a space. The fallback also
        // contains a space, and the validation step below catches it if none exists.
        val naturalSentence = phrase(
            listOf("hi there", "salut", "hello"),
            "$simpleSentence $firstWord",
        )
        val numericPhrase = phrase(listOf("12.30", "123"), sample(numberRoutes))
        val casePhrase = phrase(
            listOf("Hi", "Salut", "Hello"),
            "${sample(caseVariants, 1)}${sample(usableTaps, 2)}",
        )
        // Only a letter-layer Backspace counts; a numeric-layer one does not enable the editing
        // lesson.
        val backspace = routes.firstOrNull { !it.numeric && it.action == Action.Control(Command.BACKSPACE) }
        // The extra character put into editing seeds is the last distinct tap letter.
        val scratch = usableTaps.lastOrNull()?.output.orEmpty()
        val built = listOf(
            buildLesson(
                id = "taps",
                title = "Meet the nine keys",
                summary = "Tap large letters. Small letters show directions, not tiny buttons.",
                choices = usableTaps,
                daily = firstWord,
            ),
            buildLesson(
                id = "slides",
                title = "Slide for more letters",
                summary = "Begin on a large key, slide toward a small letter, then lift.",
                choices = usableLetters,
                daily = phrase(
                    listOf("quick", "bonjour"),
                    sample(usableLetters),
                ),
            ),
            buildLesson(
                id = "words",
                title = "Build your first words",
                summary = "Join letters and use Space between words.",
                choices = letterCandidates,
                daily = naturalSentence,
            ).let { lesson ->
                if (lesson.exercises.isEmpty()) lesson else lesson.copy(exercises = listOf(
                    Exercise(simpleSentence),
                    Exercise("$firstWord $simpleSentence"),
                    Exercise(naturalSentence, title = "Copy this short practice phrase"),
                ))
            },
            buildLesson(
                id = "numbers",
                title = "Numbers and punctuation",
                summary = "Practise the numeric layer and punctuation in your own layout.",
                choices = numberRoutes,
                daily = numericPhrase,
            ),
            buildLesson(
                id = "case",
                title = "Case and return gestures",
                summary = "Use circles and out-and-back gestures for a different letter case.",
                choices = caseVariants,
                daily = casePhrase,
            ),
            if (backspace == null || simpleSentence.isEmpty() || scratch.isEmpty()) {
                // An editing lesson built this way is never re-checked by validation, because
                // unavailable is already set.
                Lesson(
                    id = "editing",
                    title = "Edit with confidence",
                    summary = "Correct a practice message safely.",
                    exercises = emptyList(),
                    demonstration = null,
                    unavailable = "This lesson needs a Delete binding and letter keys. You can still explore the other lessons.",
                )
            } else Lesson(
                id = "editing",
                title = "Edit with confidence",
                summary = "Delete a mistaken character, then finish the message. Only the practice field changes.",
                exercises = listOf(
                    Exercise(simpleSentence, "$simpleSentence$scratch", "Delete the extra character"),
                    Exercise(firstWord, "$firstWord$scratch", "Correct this word"),
                    Exercise("$naturalSentence", "${naturalSentence.dropLastCodePoint()}$scratch$scratch", "Fix this practice phrase"),
                ),
                demonstration = backspace,
            ),
        )
        // Only targets are checked, not seeds. A single character without a route, including a
        // space, empties the lesson. An empty target counts as typeable.
        val validated = built.map { lesson ->
            if (lesson.unavailable != null || lesson.exercises.all { canType(it.target) }) lesson
            else lesson.copy(
                exercises = emptyList(),
                unavailable = "Some characters or Space are unavailable in this profile. Update your bindings or try another lesson.",
            )
        }
        // Each tool tour group becomes a lesson without exercises.
        validated + ToolTours.groups.map { group ->
            Lesson(
                group.id,
                group.en,
                "Watch how these shortcuts work. You don’t need to memorise them.",
                emptyList(),
                null,
            )
        }
    }

    /**
     * The letter layer has keys 0 to 13 and the numeric layer keys 0 to 14. The loop order, letter
     * layer first, then key, then gesture, fixes list order, and the firstOrNull and distinctBy
     * calls elsewhere depend on it.
     */
    private fun buildRoutes(gestures: List<Gesture>, routeSettings: AppSettings): List<Route> = buildList {
        for (numericMode in listOf(false, true)) {
            val keys = if (numericMode) 0..14 else 0..13
            for (key in keys) {
                for (gesture in gestures) {
                    val base = ConfiguredLayout.resolve(key, gesture, numericMode, routeSettings, locale)
                    // Circle text is tried before return text. When either resolves, it replaces
                    // the layout's action for that gesture.
                    val exact = LetterGestureCase.circleText(key, numericMode, gesture, routeSettings, false, locale)
                        ?: LetterGestureCase.returnText(key, numericMode, gesture, routeSettings, false, locale)
                    val action = if (exact != null) Action.Text(exact) else base
                    // Kept actions are single non-control code points, or one of seven controls;
                    // macros and other action kinds produce no route.
                    val allowed = when (action) {
                        is Action.Text -> action.value.codePointCount(0, action.value.length) == 1 && action.value.codePoints().noneMatch(Character::isISOControl)
                        is Action.Control -> action.command in setOf(Command.SPACE, Command.ENTER, Command.NEWLINE, Command.BACKSPACE, Command.LEFT, Command.RIGHT, Command.NUMERIC)
                        else -> false
                    }
                    if (!allowed) continue
                    // The label always comes from the key's tap, even for drags and circles, so
                    // instructions name the key where the gesture starts.
                    val tapAction = ConfiguredLayout.resolve(key, Gesture.Tap, numericMode, routeSettings, locale)
                    val label = when (tapAction) {
                        is Action.Text -> if (tapAction.value.codePointCount(0, tapAction.value.length) == 1) tapAction.value else "key ${key + 1}"
                        is Action.Control -> when (tapAction.command) {
                            Command.SPACE -> "Space"
                            Command.BACKSPACE -> "Delete"
                            Command.NUMERIC -> if (numericMode) "ABC" else "123"
                            Command.ENTER -> "Enter"
                            else -> "key ${key + 1}"
                        }
                        else -> "key ${key + 1}"
                    }
                    // With zoom on, keys 9 and above are marked as off the grid.
                    add(Route(
                        key = key,
                        gesture = gesture,
                        numeric = numericMode,
                        action = action,
                        keyLabel = label,
                        visibleOnSurface = !routeSettings.options.zoom || key < 9,
                    ))
                }
            }
        }
    }

    /**
     * Three exercises are built: the first choice's output, the last three choices reversed, and
     * the everyday phrase. Outputs a, b, c, d give "a", "dcb", then daily. The first choice also
     * serves as the demonstration.
     */
    private fun buildLesson(
        id: String,
        title: String,
        summary: String,
        choices: List<Route>,
        daily: String,
    ): Lesson = if (choices.isEmpty()) Lesson(
        id, title, summary, emptyList(), null,
        unavailable = "This skill has no suitable binding in this profile. Choose another lesson, or update your profile in Settings.",
    ) else Lesson(
        id = id,
        title = title,
        summary = summary,
        exercises = listOf(
            Exercise(choices.first().output.orEmpty()),
            Exercise(choices.reversed().take(3).joinToString("") { it.output.orEmpty() }),
            Exercise(daily, title = "Everyday typing"),
        ),
        demonstration = choices.first(),
    )

    /**
     * A clockwise circle is swapped for a counterclockwise one on the same key and layer with the
     * identical action, if such a route exists.
     */
    private fun preferCounterclockwise(route: Route): Route =
        if (route.gesture != Gesture.Circle(true)) route else routes.firstOrNull {
            it.key == route.key && it.numeric == route.numeric && it.gesture == Gesture.Circle(false) && it.action == route.action
        } ?: route

    /**
     * Returns the tap on the same key and layer; caseVariants uses its output as the base letter
     * for a circle.
     */
    private fun routeTap(route: Route): Route? = routes.firstOrNull {
        it.key == route.key && it.numeric == route.numeric && it.gesture == Gesture.Tap
    }

    /**
     * Visible routes win, then simpler gestures rank as tap, drag, return, circle, hold. Ties keep
     * the earliest route in list order, so the letter layer and lower keys come first.
     */
    private fun teachingRoute(candidates: List<Route>): Route? = candidates.minWithOrNull(
        compareBy<Route> { if (it.visibleOnSurface) 0 else 1 }
            .thenBy {
                when (it.gesture) {
                    Gesture.Tap -> 0
                    is Gesture.Drag -> 1
                    is Gesture.Return -> 2
                    is Gesture.Circle -> 3
                    Gesture.Hold -> 4
                    else -> 5
                }
            },
    )?.let(::preferCounterclockwise)

    /**
     * A null numeric searches both layers; true or false restricts the search to one layer.
     */
    fun routeFor(value: String, numeric: Boolean? = null): Route? = teachingRoute(
        routes.filter { it.output == value && (numeric == null || it.numeric == numeric) },
    )

    fun routeFor(command: Command, numeric: Boolean = false): Route? = teachingRoute(
        routes.filter { it.numeric == numeric && it.action == Action.Control(command) },
    )

    /**
     * Works per code point, so characters outside the Basic Multilingual Plane are matched whole.
     * Empty text returns true, since no code point fails.
     */
    fun canType(text: String, choices: List<Route> = routes): Boolean =
        text.codePoints().toArray().all { codePoint ->
            val target = String(Character.toChars(codePoint))
            choices.any { it.output == target }
        }

    companion object {
        /**
         * Disables macros and text bindings that are not a single printable
         * character, and clears phrases, macros, personal words, practice history
         * and AI options.
         */
        fun sandboxSettings(source: AppSettings): AppSettings {
            // A binding survives unless it is a macro or a text binding that isn't exactly one
            // non-control code point. Those are replaced with a disabled binding.
            val profiles = source.configuration.profiles.map { profile ->
                profile.copy(overrides = profile.overrides.mapValues { (_, binding) ->
                    val safeText = binding.kind == "text" && binding.value.codePointCount(0, binding.value.length) == 1 &&
                        binding.value.codePoints().noneMatch(Character::isISOControl)
                    if (binding.kind != "macro" && (binding.kind != "text" || safeText)) binding else Binding("disabled", "")
                })
            }
            // Feedback and prediction options are turned off. The phrase list is refilled with 18
            // default QuickPhrase entries rather than emptied.
            return source.copy(
                configuration = source.configuration.copy(profiles = profiles),
                options = source.options.copy(
                    haptics = false,
                    sound = false,
                    autocorrect = false,
                    suggestions = false,
                ),
                macros = emptyList(),
                phrases = List(18) { QuickPhrase() },
                personalWords = emptyList(),
                practiceRecords = emptyList(),
                ai = AiOptions(),
                macroUsage = emptyMap(),
            )
        }

        /**
         * Cutting by code point offset keeps a surrogate pair whole. "hi" becomes "h", and an
         * empty string comes back unchanged.
         */
        private fun String.dropLastCodePoint(): String {
            if (isEmpty()) return this
            return substring(0, offsetByCodePoints(length, -1))
        }
        /**
         * Spells out a direction for instructions, with diagonals described as, for example,
         * "diagonally up-left".
         */
        fun direction(d: Direction) = when (d) {
            Direction.NW -> "diagonally up-left"; Direction.N -> "up"; Direction.NE -> "diagonally up-right"
            Direction.W -> "left"; Direction.E -> "right"
            Direction.SW -> "diagonally down-left"; Direction.S -> "down"; Direction.SE -> "diagonally down-right"
        }
        /**
         * Makes whitespace outputs readable in hints; every other text is shown as is.
         */
        fun display(text: String) = when (text) { " " -> "Space"; "\n" -> "a new line"; else -> text }
    }
}
