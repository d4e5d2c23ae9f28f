/*
 * Combines settings into one gate for applying AI output to the field.
 */
package com.braberia.speedkeyboard.core.ai

data class AiApplyPolicy(val enabled: Boolean, val sensitive: Boolean, val noPersonalizedLearning: Boolean, val editable: Boolean = true) {
    /**
     * Every flag must favour applying; one blocking flag denies it.
     */
    internal val allowed get() = enabled && !sensitive && !noPersonalizedLearning && editable
}
