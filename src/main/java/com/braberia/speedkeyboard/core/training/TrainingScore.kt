/*
 * Holds one run's typing counts and time, and derives speed and accuracy from them.
 */
package com.braberia.speedkeyboard.core.training

data class TrainingScore(
    val characters: Int,
    val correctedErrors: Int,
    val uncorrectedErrors: Int,
    val elapsedMillis: Long,
    val assisted: Boolean
) {
    /**
     * Five characters count as a word, so 300 characters in 60000 ms give 60 wpm.
     */
    val wpm: Double
        get() = if (elapsedMillis <= 0) 0.0 else (characters / 5.0) / (elapsedMillis / 60_000.0)
    /**
     * For 100 characters, 3 corrected and 2 uncorrected errors, this gives 98*100/103, about 95.1.
     */
    val accuracy: Double
        get() = if (characters + correctedErrors == 0) 100.0 else {
            (characters - uncorrectedErrors).coerceAtLeast(0) * 100.0 / (characters + correctedErrors)
        }
}
