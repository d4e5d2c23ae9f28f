/*
 * Decides whether an arcade practice record counts as a pass and which level a player has reached
 * in one game and profile. A record counts only if its progression version is 1, its mode names an
 * arcade game and validate() does not throw. unlocked() starts at level 1 and raises the level
 * from each matching valid record.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.config.PracticeRecord

/** Computes arcade level unlocks from practice records. */
object ArcadeProgression {
    private fun valid(record: PracticeRecord): Boolean =
        record.progressionVersion == 1 &&
            record.mode in setOf("BALLOON_DROP", "HOOK_JUMP") &&
            runCatching { record.validate() }.isSuccess

    /**
     * A pass requires catching exactly the level's goal, with no characters beyond those caught
     * and at most two misses.
     */
    fun passed(record: PracticeRecord): Boolean {
        val valid = valid(record)
        if (!valid) return false
        val target = ArcadeSession.goalForLevel(record.level)
        return record.targetCharacters == target &&
            record.caught == target &&
            record.characters == record.caught &&
            record.missed in 0..2
    }

    fun unlocked(
        records: List<PracticeRecord>,
        player: String,
        game: ArcadeGame,
        profile: String,
    ): Int {
        // Passing level 4 unlocks 5, and passing level 10 stays at 10. A failed record still
        // contributes its unlockedLevelAtStart.
        var value = 1
        records
            .asSequence()
            .filter {
                it.player == player &&
                    it.mode == game.name &&
                    it.profile == profile &&
                    valid(it)
            }
            .forEach { record ->
                value = maxOf(
                    value,
                    if (passed(record)) (record.level + 1).coerceAtMost(10) else 1,
                    record.unlockedLevelAtStart,
                )
            }
        return value
    }
}
