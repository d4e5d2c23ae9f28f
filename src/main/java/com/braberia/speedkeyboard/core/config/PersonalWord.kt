package com.braberia.speedkeyboard.core.config

/**
 * One personal-dictionary word with its language tag.
 */
data class PersonalWord(
    val word: String,
    val language: String,
) {
    /**
     * Enforces safe length, Unicode validity, no whitespace, and a valid language tag.
     */
    fun validate() {
        // length counts UTF-16 units, so a surrogate pair uses two of the 128.
        require(word.isNotBlank() && word.length <= 128 && word.none(Char::isWhitespace))
        requireValidUnicode(word)
        require(validLanguageTag(language))
    }
}
