/*
 * Enumerates four training modes: letter drop, word drop, speed sprint and time trial.
 */
package com.braberia.speedkeyboard.core.training

enum class TrainingMode {
    LETTER_DROP,
    WORD_DROP,
    SPEED_SPRINT,
    TIME_TRIAL
}
