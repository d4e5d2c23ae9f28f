package com.braberia.speedkeyboard.settings

import com.braberia.speedkeyboard.core.config.InputOptions

/**
 * Other fields are copied unchanged, so applying the preset twice gives the same result.
 */
object RecommendedTypingPreset {
    // Turns on the recommended options; every other option keeps its saved value.
    fun apply(saved: InputOptions): InputOptions = saved.copy(
        trailingSpace = true,
        nextWord = true,
        doubleSpace = true,
    )
}
