package com.braberia.speedkeyboard.core.conversion

/**
 * One script the keyboard can type.
 *
 * [taps] and [alternatives] each hold exactly nine keys.
 */
data class ScriptLayout(
    val id: String,

    val name: String,

    val script: String,

    val rightToLeft: Boolean,

    val taps: List<String>,

    val alternatives: List<List<String>>,

    val digits: String,

    /** The dictionary tag for this script, or null if it has none. */
    val dictionaryTag: String? = null,

    val preserveEnglishMap: Boolean = false,
) {
    init {
        // Both lists need exactly nine entries, or construction throws IllegalArgumentException.
        require(taps.size == 9 && alternatives.size == 9)
        // Only taps must be non-empty strings. Alternative lists may be empty or hold empty
        // strings, which then appear in characters.
        require(taps.all { it.isNotEmpty() })
    }

    /** Every character this layout can produce. */
    val characters: Set<String>
        get() = (taps + alternatives.flatten()).toSet()

    /** The character for [key] and [direction], or null if either is out of range. */
    fun directional(key: Int, direction: Int): String? = alternatives.getOrNull(key)?.getOrNull(direction)
}
