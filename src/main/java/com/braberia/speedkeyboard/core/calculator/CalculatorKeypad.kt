/*
 * Defines the keypad grid row by row, and the keys that are drawn with the function background.
 */
package com.braberia.speedkeyboard.core.calculator

/** Calculator keypad layout and styling. */
object CalculatorKeypad {
    const val functionBackground = -1_575_960

    val highlightedFunctions = setOf("x²", "√", "C", "(", ")", "±")

    val rows = listOf(
        listOf("x²", "√", "C", "⌫"),
        listOf("±", "(", ")", "÷"),
        listOf("1", "2", "3", "×"),
        listOf("4", "5", "6", "−"),
        listOf("7", "8", "9", "+"),
        listOf("%", ".", "0", "="),
    )
}
