/*
 * Builds a comparison key from a PracticeRecord so that records are compared only with others from
 * the same player, mode, level, profile, language and flags. Key equality is data-class equality
 * over all eight fields, and label renders the key for display.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.config.PracticeRecord

/**
 * Context key used to compare practice records within the same player,
 * mode and settings.
 */
object PracticeComparison {
    data class Key(
        val player: String,
        val mode: String,
        val level: Int,
        val profile: String,
        val language: String,
        val untimed: Boolean,
        val assisted: Boolean,
        val targeted: Boolean,
    ) {
        /**
         * Underscores in the mode become spaces, and each flag is shown as a word.
         */
        fun label(): String =
            "${mode.replace('_', ' ')} · L$level · $profile · $language · " +
                "${if (untimed) "Untimed" else "Timed"} · ${if (assisted) "Assisted" else "Unassisted"} · " +
                (if (targeted) "Targeted" else "Standard")
    }

    fun key(r: PracticeRecord): Key =
        Key(r.player, r.mode, r.level, r.profile, r.language, r.untimed, r.assisted, r.targeted)
}
