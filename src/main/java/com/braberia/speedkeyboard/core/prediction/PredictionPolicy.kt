/*
 * Leaves settings unchanged when learning is off, private mode is on, the word is present or 10000
 * are stored; otherwise it appends the word and validates.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PersonalWord

fun AppSettings.mergeLearnedWord(word: PersonalWord): AppSettings =
    if (!options.learning || options.privateMode || personalWords.contains(word) || personalWords.size >= 10000) this else copy(personalWords = personalWords + word).also(AppSettings::validate)
