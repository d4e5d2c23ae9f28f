/*
 * Gathers the field conditions for safe delete; allowed() needs every blocking flag off and
 * settings ready.
 */
package com.braberia.speedkeyboard.core

data class SafeDeleteSafety(
    val privateField: Boolean = false,
    val noLearning: Boolean = false,
    val composing: Boolean = false,
    val settingsReady: Boolean = true,
) {
    fun allowed(): Boolean =
        !privateField && !noLearning && !composing && settingsReady
}
