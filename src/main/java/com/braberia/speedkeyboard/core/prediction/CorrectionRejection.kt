package com.braberia.speedkeyboard.core.prediction

/** An undone autocorrection: expectedSuffix (replacement plus delimiter) goes back to restoreSuffix. */
data class CorrectionRejection(val expectedSuffix: String, val restoreSuffix: String, val replacement: String)
