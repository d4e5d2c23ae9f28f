/*
 * Field flags: PersonalLearning learns only with ordinaryText true and all others false.
 */
package com.braberia.speedkeyboard.core.prediction

data class PredictionFieldHints(
    val ordinaryText: Boolean = true,
    val email: Boolean = false,
    val url: Boolean = false,
    val code: Boolean = false,
    val noSuggestions: Boolean = false,
)
