/*
 * Holds one practice session's settings and results, builds its TrainingScore on demand, and
 * checks every field against fixed ranges or sets in validate, which throws
 * IllegalArgumentException at the first failing require.
 */
package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.core.training.TrainingScore

data class PracticeRecord(
    val id: String,
    val at: Long,
    val player: String,
    val mode: String,
    val level: Int,
    val profile: String,
    val language: String,
    val untimed: Boolean,
    val characters: Int,
    val corrected: Int,
    val errors: Int,
    val elapsed: Long,
    val assisted: Boolean,
    val caught: Int,
    val missed: Int,
    val weakCharacters: Map<String, Int> = emptyMap(),
    val targeted: Boolean = false,
    val progressionVersion: Int = 0,
    val targetCharacters: Int = 0,
    val unlockedLevelAtStart: Int = 1,
) {
    /**
     * Recomputed on each access from five fields; caught, missed and weakCharacters play no part.
     */
    val score: TrainingScore get() = TrainingScore(characters, corrected, errors, elapsed, assisted)

    fun validate() {
        // An empty id, or any character outside ASCII letters, digits, underscore and hyphen,
        // fails.
        require(Regex("[A-Za-z0-9_-]{1,64}").matches(id))
        require(at >= 0 && player.isNotBlank() && player.length <= 40 && profile.length <= 80)
        player.requireValidUnicode()
        profile.requireValidUnicode()
        require(mode in setOf("LETTER_DROP", "WORD_DROP", "SPEED_SPRINT", "TIME_TRIAL", "BALLOON_DROP", "HOOK_JUMP") && level in 1..10)
        require(language.validLanguageTag())
        require(characters in 0..1_000_000 && corrected in 0..1_000_000 && errors in 0..1_000_000)
        // elapsed is capped at 86,400,000 milliseconds, which is one day.
        require(elapsed in 0..86_400_000L && caught in 0..100_000 && missed in 0..100_000)
        require(progressionVersion in 0..1 && targetCharacters in 0..1_000_000 && unlockedLevelAtStart in 1..10)
        require(weakCharacters.size <= 100)
        // Each weak character must be a single code point with a positive count.
        for ((letter, count) in weakCharacters) {
            letter.requireValidUnicode()
            // Counting code points rather than chars lets a two-char surrogate pair such as an
            // emoji pass, while "ab" fails.
            require(letter.codePointCount(0, letter.length) == 1 && count in 1..1_000_000)
        }
    }
}
