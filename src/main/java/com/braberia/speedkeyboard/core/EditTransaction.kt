/*
 * Pairs the editor state before and after one edit for EditHistory.
 */
package com.braberia.speedkeyboard.core

data class EditTransaction(
    val before: EditorSnapshot,
    val after: EditorSnapshot,
)
