/*
 * Applies keypad presses to a text buffer and its selection, and returns a new Buffer each time.
 * press orders the selection ends and decides whether a confirmed result applies. It then edits in
 * place through replace, or rewrites the whole text through bounded. Both helpers give back the
 * previous buffer when the outcome would exceed 256 characters. toggleLastOperandSign finds the
 * operand before the caret for the ± key.
 */
package com.braberia.speedkeyboard.core.calculator

/** Pure keypad editing model, independent of Android text-field objects. */
object CalculatorEditing {
    private const val MAX_LENGTH = 256

    /**
     * The caret defaults to the end of the text with an empty selection; start may be greater than
     * end, since press orders the two.
     */
    data class Buffer(val text: String, val start: Int = text.length, val end: Int = start) {
        init {
            require(start in 0..text.length && end in 0..text.length)
        }
    }

    fun press(buffer: Buffer, key: String, confirmedResult: String? = null): Buffer {
        val start = minOf(buffer.start, buffer.end)
        val end = maxOf(buffer.start, buffer.end)
        // A confirmed result is used only when the caret sits at the end of the text with nothing
        // selected.
        val result = confirmedResult.takeIf { start == end && end == buffer.text.length }

        return when (key) {
            "C" -> Buffer("")
            "⌫" -> if (start != end) replace(buffer, start, end, "") else if (start == 0) buffer else replace(buffer, buffer.text.offsetByCodePoints(start, -1), end, "")

            "x²", "√" -> {
                val replacingSelection = start != end
                val operand = when {
                    replacingSelection -> buffer.text.substring(start, end)
                    result != null -> result
                    else -> buffer.text
                }
                // A blank operand gives an open "√(" for √ and an empty text for x²; with no
                // selection, the text "3+4" becomes "(3+4)²".
                val replacement = if (operand.isBlank()) if (key == "√") "√(" else ""
                else if (key == "x²") "($operand)²" else "√($operand)"
                if (replacingSelection) replace(buffer, start, end, replacement) else bounded(Buffer(replacement), buffer)
            }
            "±" -> if (start != end) {
                val operand = buffer.text.substring(start, end)
                replace(buffer, start, end, "−($operand)")
            } else {
                val value = result ?: buffer.text
                // With a result, the whole value is searched for its operand; otherwise only the
                // text before the caret is, and the caret lands just after the toggled prefix.
                val operandStart = if (result != null) value.length else start
                val prefix = toggleLastOperandSign(value.substring(0, operandStart))
                val next = prefix + value.substring(operandStart)
                bounded(Buffer(next, prefix.length), buffer)
            }
            else -> {
                val value = when (key) {
                    "*" -> "×"
                    "/" -> "÷"
                    "-" -> "−"
                    else -> key
                }
                // After a confirmed result, operators continue from it while other keys start over.
                if (result != null) bounded(
                    Buffer(if (value in setOf("+", "−", "×", "÷", "%")) result + value else value),
                    buffer,
                ) else replace(buffer, start, end, value)
            }
        }
    }

    private fun replace(buffer: Buffer, start: Int, end: Int, insertion: String): Buffer {
        // The length is checked before the string is built, so an oversized edit leaves the buffer
        // untouched.
        val nextLength = buffer.text.length - (end - start) + insertion.length
        if (nextLength > MAX_LENGTH) return buffer
        val next = buffer.text.substring(0, start) + insertion + buffer.text.substring(end)
        return Buffer(next, start + insertion.length)
    }

    private fun bounded(next: Buffer, previous: Buffer): Buffer =
        if (next.text.length <= MAX_LENGTH) next else previous

    private fun toggleLastOperandSign(value: String): String {
        var endOfOperand = value.length
        // Trailing ² and % are skipped, so in "5²" the sign of the 5 is toggled.
        while (endOfOperand > 0 && value[endOfOperand - 1] in "²%") endOfOperand--
        var start = if (endOfOperand > 0 && value[endOfOperand - 1] == ')') {
            // Walk back to the parenthesis that opens the trailing group.
            var depth = 0
            var index = endOfOperand
            // Depth counting finds the matching opener, e.g. "2×(3+(4))" stops at the first "(".
            while (index > 0) {
                index--
                if (value[index] == ')') depth++
                if (value[index] == '(' && --depth == 0) break
            }
            // An unbalanced group leaves the text unchanged.
            if (depth != 0 || index >= endOfOperand || value.getOrNull(index) != '(') return value
            index
        } else {
            var index = endOfOperand
            while (index > 0 && (value[index - 1].isDigit() || value[index - 1] == '.')) index--
            index
        }
        // Leading √ marks belong to the operand.
        while (start > 0 && value[start - 1] == '√') start--
        val negativeStart = start > 0 && value[start - 1] in "-−" &&
            (start == 1 || value[start - 2] in "+-−*/×÷(")
        // A minus counts as a sign only at the start or after an operator or "(": "3×−5" becomes
        // "3×5", while "3−5" becomes "3−−5".
        return when {
            negativeStart -> value.removeRange(start - 1, start)
            start < endOfOperand -> value.substring(0, start) + "−" + value.substring(start)
            // With no operand, a sign minus is dropped and anything else gets one appended, so ""
            // becomes "−" and "3+" becomes "3+−".
            value.endsWith('-') || value.endsWith('−') ->
                if (value.length == 1 || value[value.length - 2] in "+-−*/×÷(") value.dropLast(1)
                else value + "−"

            else -> value + "−"
        }
    }
}
