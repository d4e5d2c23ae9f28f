/*
 * Holds a planned case edit: both snapshots, the replaced range and its text.
 */
package com.braberia.speedkeyboard.core

data class ContextCasePlan(
    val before: EditorSnapshot,
    val after: EditorSnapshot,
    val start: Int,
    val end: Int,
    val replacement: String,
)
