package com.braberia.speedkeyboard.core

import java.util.Locale

/**
 * The keyboard layout: tap, drag, returning and circle actions for each key.
 */
object Layout {

    /**
     * Indexed by key 0..8; the same index picks the row in [directions] and the digit in [digit].
     */
    val taps: List<String> = listOf("a", "n", "i", "h", "o", "r", "t", "e", "s")

    /**
     * Drag actions of the nine letter keys, one per [Direction] ordinal.
     * The other keys have no entries – their drags are hardcoded in [drag].
     */
    val directions: List<List<Action>> = listOf(
        /*  a  */ listOf(c(Command.GAMES), t("£"), c(Command.REMINDERS), t("©"), t("÷"), c(Command.SPACE), c(Command.CALCULATOR), t("v")),
        /*  n  */ listOf(t("«"), t("»"), t("{"), t("×"), c(Command.NOTEPAD), t("/"), t("l"), t("\\")),
        /*  i  */ listOf(t("}"), c(Command.UP), t("+"), t("?"), t("]"), t("x"), t("$"), t("[")),
        /*  h  */ listOf(c(Command.LEARN_SPEED), t("`"), t("°"), c(Command.LEFT), t("k"), t("~"), c(Command.CALENDAR), t("´")),
        /*  o  */ listOf(t("q"), t("u"), t("p"), t("c"), t("b"), t("g"), t("d"), t("j")),
        /*  r  */ listOf(t("="), c(Command.SHIFT), t("*"), t("m"), c(Command.RIGHT), t("<"), c(Command.LOWERCASE), t(">")),
        /*  t  */ listOf(c(Command.TAB), t("|"), t("y"), t("€"), t("#"), c(Command.SYMBOLS), t("!"), t("_")),
        /*  e  */ listOf(t("\""), t("w"), t("'"), t(";"), t("z"), t(","), t("."), t(":")),
        /*  s  */ listOf(t("f"), t("("), t(")"), t("&"), t("-"), t("@"), c(Command.DOWN), t("%")),
    )

    /** Digit shown on a letter key; the calculator order puts 7-8-9 on the top row. */
    fun digit(key: Int, calculator: Boolean): String =
        (if (calculator) listOf(7, 8, 9, 4, 5, 6, 1, 2, 3)
        else (1..9).toList())[key].toString()

    /**
     * Tap action for a key. [key] 0..8 are the letter keys, 9..15 the
     * function keys.
     */
    fun tap(key: Int, numeric: Boolean, calculator: Boolean = false): Action =
        when {
            // Numeric mode swaps the letter for the key's digit, e.g. key 0 gives "7" in
            // calculator order and "1" otherwise.
            key in 0..8 ->
                if (numeric) t(digit(key, calculator)) else t(taps[key])
            key == 9 -> c(Command.HIDE_KEYBOARD)
            key == 10 -> c(Command.NUMERIC)
            key == 11 -> c(Command.BACKSPACE)
            key == 12 -> c(Command.ENTER)
            key == 13 -> c(Command.SPACE)
            key == 14 -> t("0")
            key == 15 -> t(".")
            else -> Action.None
        }

    /**
     * Drag action for a direction from a key. In numeric mode the centre key
     * gives math symbols and letter drags are disabled.
     */
    fun drag(key: Int, direction: Direction, numeric: Boolean): Action {
        if (key in 0..8) {
            if (numeric && key == 4)
                // The centre key's numeric drags replace its letter row: eight symbols, indexed by
                // direction ordinal like each row of [directions].
                return t(listOf("%", "+", "^", "÷", "×", "√", "-", "=")[direction.ordinal])
            val a = directions[key][direction.ordinal]
            // Letter drags type nothing while digits are on the face.
            if (numeric && a is Action.Text) {
                // Only pure-letter text is dropped, so symbols such as "£" on key 0 still type in
                // numeric mode.
                if (a.value.all { it.isLetter() }) return Action.None
            }
            return a
        }
        // Checked before the table so that dragging up from the 0 key types "." only in numeric
        // mode.
        if (numeric && key == 14 && direction == Direction.N) return t(".")
        // Matches on Pair equality of key and direction; unlisted pairs give no action.
        return when (key to direction) {
            9 to Direction.W -> c(Command.MENU)
            10 to Direction.W -> c(Command.TRANSLATE)
            10 to Direction.NW -> c(Command.SELECT_CUT_ALL)
            10 to Direction.N -> c(Command.COPY)
            10 to Direction.S -> c(Command.PASTE)
            10 to Direction.SW -> c(Command.VOICE)
            11 to Direction.NW -> c(Command.UNDO)
            11 to Direction.NE -> c(Command.REDO)
            11 to Direction.SW -> c(Command.PHRASES)
            11 to Direction.SE -> c(Command.MACROS)
            // ⌫ drags delete
            11 to Direction.W -> c(Command.DELETE_PREVIOUS_WORD)
            11 to Direction.E, 11 to Direction.N, 11 to Direction.S ->
                c(Command.DELETE_FORWARD)
            12 to Direction.W -> c(Command.AI_WRITE)
            12 to Direction.SW -> c(Command.SETTINGS)
            12 to Direction.N -> c(Command.NEWLINE)
            12 to Direction.NW, 12 to Direction.NE -> c(Command.EMOJI)
            13 to Direction.W -> c(Command.LEFT)
            13 to Direction.E -> c(Command.RIGHT)
            else -> Action.None
        }
    }

    /** Action for a drag that returns to its starting key. */
    fun returning(key: Int, direction: Direction, numeric: Boolean, locale: Locale): Action {
        return when (key to direction) {
            // These explicit returns take precedence over the drag-derived fallback below.
            1 to Direction.E -> c(Command.SELECT_ALL_TO_NOTEPAD)
            5 to Direction.N -> c(Command.TITLECASE)
            5 to Direction.S -> c(Command.LOWER_WORD)
            2 to Direction.N -> c(Command.DOCUMENT_START)
            8 to Direction.S -> c(Command.DOCUMENT_END)
            10 to Direction.N -> c(Command.SELECT_COPY_ALL)
            10 to Direction.S -> c(Command.CLIPBOARD)
            10 to Direction.SW -> c(Command.VOICE)
            10 to Direction.W -> c(Command.NEXT_PROFILE)
            10 to Direction.E -> c(Command.PREVIOUS_PROFILE)
            11 to Direction.W, 11 to Direction.E -> c(Command.DELETE_PREVIOUS_WORD)
            11 to Direction.N, 11 to Direction.S -> c(Command.DELETE_NEXT_WORD)
            13 to Direction.N, 13 to Direction.S -> c(Command.SELECT_TEXT)
            13 to Direction.W -> c(Command.WORD_LEFT)
            13 to Direction.E -> c(Command.WORD_RIGHT)
            else -> {
                // Unlisted returns reuse the drag. A letter comes back uppercased, e.g. "q" gives
                // "Q", and a few symbols swap for an alternate.
                val d = drag(key, direction, numeric)
                when {
                    // Commands and suppressed drags, including letters in numeric mode, do nothing
                    // on return.
                    d !is Action.Text -> Action.None
                    d.value.all { it.isLetter() } -> t(d.value.uppercase(locale))
                    else -> {
                        // Alternate symbols for some punctuation.
                        val inverted = mapOf("?" to "¿", "!" to "¡", "$" to "¥", "#" to "£", "€" to "£")[d.value]
                        // Both "#" and "€" map to "£"; symbols without an alternate give no
                        // action.
                        if (inverted != null) t(inverted) else Action.None
                    }
                }
            }
        }
    }

    /**
     * Circle gesture: uppercase letter on letter keys, a special character
     * for each digit in numeric mode, select-all on key 10.
     */
    fun circle(key: Int, numeric: Boolean, calculator: Boolean, locale: Locale): Action = when (key) {
        // Keys 10 and 11 are matched before the letter range. In numeric mode the digit from
        // [digit] always has an entry in the map below, and "5" maps to "0".
        10 -> c(Command.SELECT_ALL)
        11 -> Action.None
        in 0..8 -> if (!numeric) t(taps[key].uppercase(locale)) else t(
            mapOf("1" to "¹", "2" to "²", "3" to "³",
                "4" to "¼", "5" to "0", "6" to "½", "7" to "¾",
                "8" to "∞", "9" to "π").getValue(digit(key, calculator)))
        else -> Action.None
    }

    private fun t(s: String): Action.Text = Action.Text(s)
    private fun c(s: Command): Action.Control = Action.Control(s)
}
