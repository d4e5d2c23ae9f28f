/*
 * Keeps evaluated history and one memory value in this instance only, and clear() resets both.
 */
package com.braberia.speedkeyboard.core.calculator

/** Non-persistent history and memory for the calculator. */
class CalculatorSession {
    data class Entry(val expression: String, val result: String)

    private val entries = mutableListOf<Entry>()
    val history: List<Entry> get() = entries.toList()
    var memory: String? = null
        private set

    fun record(expression: String): Boolean {
        val result = Calculator.evaluate(expression) as? Calculator.Result.Success ?: return false
        Entry(expression, result.text).also {
            // An entry equal to the last one is not added again.
            if (entries.lastOrNull() != it) {
                entries += it
                // Only the 20 newest entries are kept.
                if (entries.size > 20) entries.removeAt(0)
            }
        }
        return true
    }

    fun store(expression: String): Boolean {
        val value = (Calculator.evaluate(expression) as? Calculator.Result.Success)?.text ?: return false
        // The stored text must evaluate again, because add embeds it in a new expression.
        if (Calculator.evaluate(value) !is Calculator.Result.Success) return false
        memory = value
        return true
    }

    /**
     * For example, memory "2" and the expression "3" store the evaluation of "(2)+(3)".
     */
    fun add(expression: String): Boolean =
        if (Calculator.evaluate(expression) !is Calculator.Result.Success) false
        else store("(${memory ?: "0"})+($expression)")

    fun clearMemory() { memory = null }
    fun clearHistory() { entries.clear() }
    fun clear() { clearMemory(); clearHistory() }
}
