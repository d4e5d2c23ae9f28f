/*
 * Holds the keyboard's input settings as an immutable data class with a default for every field.
 * validate checks numeric ranges, fixed string choices and the date and time patterns, stopping at
 * the first failing require with an IllegalArgumentException.
 */
package com.braberia.speedkeyboard.core.config

import java.time.format.DateTimeFormatter

/**
 * The defaults sit inside the ranges that validate checks, for example macroChoiceCount 3 in
 * 1..10, splitGapDp 24 in 0..160 and each volume 40 in 0..100.
 */
data class InputOptions(
    val suggestions: Boolean = true,
    val suggestionOnset: Int = 1,
    val trailingSpace: Boolean = true,
    val autocorrect: Boolean = true,
    val nextWord: Boolean = true,
    val bilingual: Boolean = false,
    val learning: Boolean = true,
    val clipboardHistory: Boolean = true,
    val copyAllWhenEmpty: Boolean = false,
    val privateMode: Boolean = false,
    val sound: Boolean = false,
    val haptics: Boolean = false,
    val blank: Boolean = false,
    val blankEnabled: Boolean = false,
    val zoom: Boolean = false,
    val arrangement: String = "normal",
    val splitGapDp: Int = 24,
    val technical: Boolean = false,
    val visibleOnly: Boolean = false,
    val automaticAccents: Boolean = false,
    val doubleSpace: Boolean = true,
    val voiceLanguage: String = "en",
    val spokenPunctuation: Boolean = false,
    val reduceMotion: Boolean = false,
    val wideSwapped: Boolean = false,
    val soundTap: String = "click",
    val soundGesture: String = "navigation",
    val soundError: String = "return",
    val tapVolume: Int = 40,
    val gestureVolume: Int = 40,
    val errorVolume: Int = 40,
    val datePattern: String = "",
    val timePattern: String = "",
    val asciiControls: Boolean = false,
    val splitNumbers: Boolean = false,
    val macroFrequencyRanking: Boolean = false,
    val macroChoiceCount: Int = 3,
    val personalWordDoubleTap: Boolean = false,
    val safeDeleteHold: Boolean = false,
    val autoCapitalization: Boolean = true,
    val deleteHoldChosen: Boolean = true,
    val learnAddresses: Boolean = true,
    val symbolHintsSwipe: Boolean = false
) {
    /** Throws IllegalArgumentException when any option is out of its allowed range or set. */
    fun validate() {
        // require without a message throws with Kotlin's generic "Failed requirement." text, so
        // the exception does not say which option failed.
        require(macroChoiceCount in 1..10)
        // Both ranges are inclusive, so splitGapDp 160 passes and 161 throws, and either field
        // being out of range fails this one check.
        require(suggestionOnset in 1..5 && splitGapDp in 0..160)

        // The set match is exact and case-sensitive, so "Split" is rejected.
        require(
            arrangement in setOf(
                "normal",
                "letters-numbers",
                "double-letters",
                "split"
            )
        )

        require(voiceLanguage in setOf("en", "fr"))

        val sounds = listOf(
            soundTap,
            soundGesture,
            soundError
        )

        // Each of the three sound names must be one of the four values, and "off" is accepted for
        // any of them.
        require(
            sounds.all {
                it in setOf(
                    "click",
                    "navigation",
                    "return",
                    "off"
                )
            }
        )

        require(
            listOf(tapVolume, gestureVolume, errorVolume)
                .all { it in 0..100 }
        )

        // The date pattern is checked before the time pattern, so a bad date pattern throws before
        // the time pattern is looked at.
        for (pattern in listOf(datePattern, timePattern)) {
            requireValidUnicode(pattern)
            require(pattern.length <= 80)

            // An empty pattern skips the formatter check and gets only the two checks above.
            if (pattern.isNotEmpty()) {
                // Parsing the pattern is the check; an invalid one throws.
                DateTimeFormatter.ofPattern(pattern)
            }
        }
    }
}
