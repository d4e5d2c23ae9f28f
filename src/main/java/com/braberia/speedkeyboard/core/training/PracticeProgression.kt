/*
 * Turns stored practice records into scored outcomes, feedback text and the highest unlocked
 * level. evaluate combines per-mode points, a completeness check and the level's pass mark into an
 * Outcome, which feedback and unlockedLevel then read. Records with progressionVersion 0 keep
 * legacy rules: their target length comes from PracticeContent.target and their unlock from
 * PracticeFeedback.nextLevel.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.config.PracticeRecord

object PracticeProgression {
    const val LEVELS = 10; const val VERSION = 1
    private const val SPRINT_MILLIS = 60_000L
    /**
     * Pass marks rise with the level, e.g. level 1 needs 70 and levels 8 to 10 need 95. Levels
     * outside 1..LEVELS fail require with IllegalArgumentException.
     */
    fun requiredScore(level: Int): Int {
        require(level in 1..LEVELS)
        return listOf(70, 75, 80, 85, 90, 90, 90, 95, 95, 95)[level - 1]
    }
    fun sprintCharacters(level: Int): Int {
        require(level in 1..LEVELS)
        return listOf(20, 25, 30, 35, 40, 45, 50, 60, 70, 80)[level - 1]
    }
    /**
     * A stored positive length wins. Zero, negative or null falls back to counting the code points
     * of the phrase for the record's level, with any language starting with "fr" treated as
     * French.
     */
    private fun targetCharactersOf(record: PracticeRecord): Int {
        record.targetCharacters?.takeIf { it > 0 }?.let { return it }
        // Older records have no stored target length, so it is recomputed from the phrase.
        val target = if (record.progressionVersion == 0) PracticeContent.target(record.level, record.language.startsWith("fr"))
            else PracticeContent.sentenceTarget(record.level, record.language.startsWith("fr"))
        return target.codePointCount(0, target.length)
    }

    data class Outcome(val points: Int, val required: Int, val complete: Boolean, val targeted: Boolean, val level: Int) {
        val passed get() = complete && points >= required
        /**
         * Null once level 10 is reached, or when the run was targeted, even if it passed.
         */
        val nextLevel get() = if (passed && !targeted && level < LEVELS) level + 1 else null
    }

    fun evaluate(record: PracticeRecord, targetCharacters: Int = targetCharactersOf(record)): Outcome {
        val mode = TrainingMode.valueOf(record.mode)
        val points = points(mode, record.level, record.score, record.caught)
        val complete = when (mode) {
            TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP -> record.caught + record.missed >= 20
            TrainingMode.SPEED_SPRINT -> record.untimed || record.elapsed >= SPRINT_MILLIS
            // A time trial counts as complete only when the typed count equals the target length
            // exactly and no errors remain.
            TrainingMode.TIME_TRIAL -> targetCharacters > 0 && record.characters == targetCharacters && record.errors == 0
        }
        // Points are forced to 0 when the record itself has no characters, independently of
        // score.characters.
        return Outcome(if (record.characters == 0) 0 else points, requiredScore(record.level), complete, record.targeted, record.level)
    }

    fun points(mode: TrainingMode, level: Int, score: TrainingScore, caught: Int): Int {
        if (score.characters == 0) return 0
        val accuracy = score.accuracy.coerceIn(0.0, 100.0)
        val correct = (score.characters - score.uncorrectedErrors).coerceAtLeast(0)
        return when (mode) {
            TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP -> caught.coerceIn(0, 20) * 5
            // Points scale correct characters against sprintCharacters: at level 1 (20), 15
            // correct at 90% accuracy gives 0.75 × 90 = 67.5, truncated to 67, below the pass mark
            // of 70.
            TrainingMode.SPEED_SPRINT -> (minOf(1.0, correct.toDouble() / sprintCharacters(level)) * accuracy).toInt()
            TrainingMode.TIME_TRIAL -> accuracy.toInt()
        }.coerceIn(0, 100)
    }

    fun feedback(record: PracticeRecord, outcome: Outcome): String {
        if (outcome.passed) return when {
            outcome.points == 100 -> "Excellent work! You reached 100 points."
            outcome.points >= outcome.required + 10 -> "Great work! You comfortably beat the goal."
            else -> "Well done! You earned this pass. Keep building your confidence."
        }
        val required = when (TrainingMode.valueOf(record.mode)) {
            // The catches needed equal the required score divided by 5 points per catch, so level
            // 3 (80) asks for 16.
            TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP -> "Finish all 20 targets and catch at least ${outcome.required / 5}."
            TrainingMode.SPEED_SPRINT -> if (record.untimed || outcome.complete) "Take your time and focus on correct characters." else
                "Complete all 60 seconds, focusing on correct characters."
            TrainingMode.TIME_TRIAL -> if (!outcome.complete) "Complete the whole phrase and correct remaining errors." else
                "Aim for fewer corrections on your next try."
        }
        val encouragement = when {
            // Scores up to 10 points below the pass mark count as close, e.g. 60 to 69 at level 1.
            outcome.points >= outcome.required - 10 && outcome.points < outcome.required -> "You're close!"
            record.characters > 0 -> "Keep practising. Every try helps."
            else -> "You can do this. Start with a few careful keys."
        }
        return "$encouragement Score at least ${outcome.required} / 100 to pass. $required"
    }

    fun goal(mode: TrainingMode, level: Int, untimed: Boolean): String {
        val required = requiredScore(level)
        val requirement = when (mode) {
            TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP -> "Finish all 20 targets and catch at least ${required / 5}. Each catch earns 5 points."
            TrainingMode.SPEED_SPRINT -> (if (untimed) "Tap Finish when ready. " else "Complete the 60-second run. ") +
                "${sprintCharacters(level)} correct characters at 100% accuracy earns 100 points."
            TrainingMode.TIME_TRIAL -> "Complete the whole phrase. Your accuracy is your score; corrections are allowed."
        }
        return "Pass score: $required / 100. $requirement"
    }

    /**
     * Each record's unlock is merged with maxOf, so record order does not matter. A later failed
     * run never lowers the result below unlockedLevelAtStart or below earlier passes.
     */
    fun unlockedLevel(records: List<PracticeRecord>, player: String, mode: TrainingMode): Int {
        var unlocked = 1
        records.asSequence()
            .filter { it.player == player && it.mode == mode.name && !it.targeted }
            .forEach { record ->
                val outcome = evaluate(record)
                val completedUnlock = if (record.progressionVersion == 0) {
                    if (outcome.complete) PracticeFeedback.nextLevel(record.level, record.score.accuracy, record.missed, record.assisted, false) ?: record.level else record.level
                } else if (outcome.passed) minOf(LEVELS, record.level + 1) else 1
                unlocked = maxOf(unlocked, completedUnlock, record.unlockedLevelAtStart)
            }
        return unlocked
    }
}
