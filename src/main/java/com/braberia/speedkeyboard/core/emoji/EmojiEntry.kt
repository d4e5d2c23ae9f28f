package com.braberia.speedkeyboard.core.emoji

/**
 * One row of the emoji catalog TSV: sequence, category (English group name), English name,
 * French name, English keywords, French keywords and subgroup. Keyword lists are '|'-separated.
 */
data class EmojiEntry(
    val sequence: String,
    val category: String,
    val englishName: String,
    val frenchName: String,
    val englishKeywords: String,
    val frenchKeywords: String,
    val subgroup: String
) {
    /** The skin tone modifiers (U+1F3FB..U+1F3FF) the sequence carries. */
    val skinTones: Collection<Int> get() = sequence.codePoints().filter { it in 0x1F3FB..0x1F3FF }.toArray().toList()

    fun name(language: String): String =
        if (language.startsWith("fr") && frenchName.isNotBlank()) frenchName else englishName
}
