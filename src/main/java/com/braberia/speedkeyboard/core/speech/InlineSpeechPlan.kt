package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.EditorSnapshot

/** One proposed editor mutation. */
data class InlineSpeechPlan(
    val before: EditorSnapshot,
    val after: EditorSnapshot,
    val start: Int,
    val end: Int,
    val replacement: String,
    val terminal: Boolean
)
