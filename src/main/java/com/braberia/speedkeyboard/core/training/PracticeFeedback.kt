/*
 * Computes live practice feedback: the length of the next word, per-mode progress from 0 to 100, a
 * visible slice of the target, and a legacy level-up rule.
 */
package com.braberia.speedkeyboard.core.training

import com.ibm.icu.text.BreakIterator
import java.util.Locale

object PracticeFeedback {
    /** Returns the number of leading UTF-16 characters occupied by the next word. */
    fun nextWordLength(text: String, locale: Locale): Int {
        val breaker = BreakIterator.getWordInstance(locale).apply { setText(text) }
        var start = breaker.first()
        var end = breaker.next()
        while (end != BreakIterator.DONE) {
            // Segments with no letter or digit are skipped: for ", hi" the segments ",", " " and
            // "hi" give 4, and text with no word returns its full length.
            if (text.substring(start, end).any(Char::isLetterOrDigit)) return end
            start = end
            end = breaker.next()
        }
        return text.length
    }
    fun progress(mode: TrainingMode, text: String, target: String, rounds: Int, elapsed: Long, untimed: Boolean): Int =
        when (mode) {
            TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP -> rounds.coerceIn(0, 20) * 5
            // Untimed sprints and time trials compare code points, capped at the target: 15 of 60
            // gives 25. Timed sprints use elapsed time, so 30,000 ms gives 50.
            TrainingMode.SPEED_SPRINT -> if (untimed) text.codePointCount(0, text.length).coerceAtMost(target.codePointCount(0, target.length)) * 100 /
                target.codePointCount(0, target.length).coerceAtLeast(1)
                else (elapsed.coerceIn(0, 60_000L) * 100 / 60_000L).toInt()
            TrainingMode.TIME_TRIAL -> text.codePointCount(0, text.length).coerceAtMost(target.codePointCount(0, target.length)) * 100 /
                target.codePointCount(0, target.length).coerceAtLeast(1)
        }

    fun window(target: String, cursor: Int, width: Int = 110): IntRange {
        var start = (cursor.coerceIn(0, target.length) - 20).coerceAtLeast(0)
        // The window starts 20 chars before the cursor, and each end steps back one char where
        // needed so that no surrogate pair is split.
        if (start in 1 until target.length && target[start].isLowSurrogate() && target[start - 1].isHighSurrogate()) start--
        var end = (start + width.coerceAtLeast(1)).coerceAtMost(target.length)
        if (end in (start + 1) until target.length && target[end - 1].isHighSurrogate() && target[end].isLowSurrogate()) end--
        return start until end
    }

    /**
     * Only levels 1 to 4 can advance here. PracticeProgression applies this rule only to
     * progressionVersion 0 records.
     */
    fun nextLevel(level: Int, accuracy: Double, missed: Int, assisted: Boolean, targeted: Boolean): Int? =
        if (level in 1..4 && accuracy >= 95.0 && missed == 0 && !assisted && !targeted) level + 1 else null
}
