/*
 * Groups one verification error's reasons, class names, method names, offsets and register
 * numbers.
 */
package com.braberia.speedkeyboard.core

data class VerifyErrorDetails(
    val reasons: List<VerifyReason>,
    val classes: List<String>,
    val methods: List<String>,
    val dexOffsets: List<String>,
    val registers: List<Int>
)
