/*
 * Evaluates a typed arithmetic expression to a plain decimal string, or to an error code with a
 * message for the user. evaluate rejects over-long or blank input, then hands the text to a
 * single-use Parser. The Parser descends sum → product → unary → primary, and parentheses recurse
 * back into sum. Every intermediate value goes through bounded and a 34-digit half-even context,
 * so runaway magnitudes stop early with RESULT_LIMIT. Parser failures throw a private Invalid
 * carrying an ErrorCode, which evaluate turns into Result.Error.
 */
package com.braberia.speedkeyboard.core.calculator

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/** Deterministic arithmetic with a bounded, recursive-descent parser. */
object Calculator {
    const val MAX_INPUT = 256
    const val MAX_OUTPUT = 128
    const val MAX_DEPTH = 16
    const val MAX_LITERAL_DIGITS = 32

    /**
     * Every add, subtract, multiply and divide rounds to 34 significant digits, half-even, so 1 ÷
     * 3 gives 0. followed by 34 threes.
     */
    private val arithmetic = MathContext(34, RoundingMode.HALF_EVEN)

    enum class ErrorCode {
        EMPTY, INVALID, TOO_LONG, NUMBER_LIMIT, TOO_DEEP,
        DIVISION_BY_ZERO, NEGATIVE_ROOT, RESULT_LIMIT,
    }

    sealed interface Result {
        data class Success(val text: String) : Result
        data class Error(val message: String, val code: ErrorCode) : Result
    }

    fun evaluate(expression: String): Result {
        if (expression.length > MAX_INPUT) return error(ErrorCode.TOO_LONG)
        if (expression.isBlank()) return error(ErrorCode.EMPTY)
        return runCatching {
            val value = Parser(expression).parse().stripTrailingZeros()
            // Zero is forced to "0" so no scaled zero form is shown. toPlainString avoids exponent
            // notation, so "2.50" becomes "2.5" and 1E+3 prints as "1000".
            val text = if (value.signum() == 0) "0" else value.toPlainString()
            if (text.length > MAX_OUTPUT) error(ErrorCode.RESULT_LIMIT) else Result.Success(text)
        }.getOrElse {
            // Parser failures keep their own code, and BigDecimal ArithmeticException maps to
            // RESULT_LIMIT. Any other exception is rethrown rather than reported as a result.
            val code = (it as? Invalid)?.code ?: when (it) {
                is ArithmeticException -> ErrorCode.RESULT_LIMIT
                is NumberFormatException -> ErrorCode.INVALID
                else -> throw it
            }
            error(code)
        }
    }

    private fun error(code: ErrorCode): Result.Error = Result.Error(
        when (code) {
            ErrorCode.EMPTY -> "Enter a calculation."
            ErrorCode.INVALID -> "Check the calculation. Use numbers, +, −, ×, ÷, %, ², √ and parentheses."
            ErrorCode.TOO_LONG -> "Calculation is too long (maximum 256 characters)."
            ErrorCode.NUMBER_LIMIT -> "Use at most 32 digits per number."
            ErrorCode.TOO_DEEP -> "Use fewer nested parentheses or signs."
            ErrorCode.DIVISION_BY_ZERO -> "Cannot divide by zero."
            ErrorCode.NEGATIVE_ROOT -> "Cannot take the square root of a negative number."
            ErrorCode.RESULT_LIMIT -> "Result is too large or too small to display."
        },
        code,
    )

    private class Invalid(val code: ErrorCode) : RuntimeException()

    private class Parser(private val input: String) {
        private var position = 0
        // percentage marks a value produced by a trailing %, which sum and product treat
        // specially.
        private data class Operand(val value: BigDecimal, val percentage: Boolean = false)

        private fun fail(code: ErrorCode = ErrorCode.INVALID): Nothing = throw Invalid(code)
        // Skipping whitespace moves position forward, so a caller can read input[position] right
        // after peek and get the non-space character.
        private fun peek(): Char? { while (position < input.length && input[position].isWhitespace()) position++; return input.getOrNull(position) }
        private fun take(c: Char): Boolean = peek()?.let { if (it == c) { position++; true } else false } ?: false

        // Anything left after the top-level sum is invalid, so "2)" fails with INVALID.
        fun parse(): BigDecimal = sum(0).value.also { if (peek() != null) fail(); bounded(it) }

        private fun sum(depth: Int): Operand {
            var left = product(depth)
            // Both the ASCII hyphen and the Unicode minus sign subtract.
            while (peek() in listOf('+', '-', '−')) {
                val op = input[position]; position++
                val right = product(depth)
                // A percentage right operand is taken as a share of the left one: in "200 + 10%",
                // 10% is 0.1, so the amount is 20 and the result is 220.
                val amount = if (right.percentage) bounded(left.value.multiply(right.value, arithmetic)) else right.value
                val raw = if (op == '+') left.value.add(amount, arithmetic) else left.value.subtract(amount, arithmetic)
                left = Operand(bounded(raw))
            }
            return left
        }

        private fun product(depth: Int): Operand {
            var left = unary(depth)
            while (true) {
                when (peek()) {
                    '*', '×' -> { position++; left = Operand(bounded(left.value.multiply(unary(depth).value, arithmetic))) }
                    '/', '÷' -> {
                        position++
                        val divisor = unary(depth).value
                        if (divisor.signum() == 0) fail(ErrorCode.DIVISION_BY_ZERO)
                        left = Operand(bounded(left.value.divide(divisor, arithmetic)))
                    }
                    else -> {
                        if (!left.percentage) return left
                        // A percentage directly followed by another operand multiplies it, as in "a% b".
                        val startsOperand = peek().let { it != null && it.isDigit() } || peek() == '.' || peek() == '('
                        if (!startsOperand) return left
                        left = Operand(bounded(left.value.multiply(unary(depth).value, arithmetic)))
                    }
                }
            }
        }

        private fun unary(depth: Int): Operand {
            var negative = false
            var count = 0
            // Each minus toggles the sign, so "--3" is 3. The prefix run is capped at MAX_DEPTH
            // signs.
            while (peek() in listOf('+', '-', '−')) {
                if (++count > MAX_DEPTH) fail(ErrorCode.TOO_DEEP)
                if (peek() != '+') negative = !negative
                position++
            }
            var value = primary(depth)
            var exponents = 0
            // Squaring happens before the sign is applied, so "-3²" is -9. % comes after the sign,
            // so "-50%" is -0.5.
            while (take('²')) { if (++exponents > MAX_DEPTH) fail(ErrorCode.TOO_DEEP); value = Operand(bounded(value.value.multiply(value.value, arithmetic))) }
            if (negative) value = value.copy(value = value.value.negate())
            if (take('%')) value = Operand(bounded(value.value.divide(BigDecimal(100), arithmetic)), percentage = true)
            return value
        }

        private fun primary(depth: Int): Operand {
            // depth rises with each nested root or parenthesis, limiting recursion.
            if (depth > MAX_DEPTH) fail(ErrorCode.TOO_DEEP)
            return when {
                take('√') -> Operand(squareRoot(primary(depth + 1).value))
                take('(') -> { if (depth >= MAX_DEPTH) fail(ErrorCode.TOO_DEEP); sum(depth + 1).also { if (!take(')')) fail() } }
                else -> Operand(number())
            }
        }

        // Starts from the double estimate and refines it with Newton steps until two steps agree,
        // or for at most 64 rounds. For 16, the estimate 4 gives (4 + 16/4)/2 = 4, which returns
        // at once.
        private fun squareRoot(value: BigDecimal): BigDecimal {
            if (value.signum() < 0) fail(ErrorCode.NEGATIVE_ROOT)
            if (value.signum() == 0) return BigDecimal.ZERO
            var x = BigDecimal.valueOf(kotlin.math.sqrt(value.toDouble()))
            repeat(64) {
                val next = x.add(value.divide(x, arithmetic), arithmetic).divide(BigDecimal(2), arithmetic)
                if (next.compareTo(x) == 0) return bounded(next)
                x = next
            }
            return bounded(x)
        }

        private fun number(): BigDecimal {
            // A literal is digits with at most one dot. In "1.2.3" it reads "1.2", and parse then
            // fails on the leftover text; ".5" is accepted.
            peek(); val start = position; var digits = 0; var decimal = false
            while (position < input.length) {
                val c = input[position]
                when {
                    c in '0'..'9' -> { if (++digits > MAX_LITERAL_DIGITS) fail(ErrorCode.NUMBER_LIMIT); position++ }
                    c == '.' && !decimal -> { decimal = true; position++ }
                    else -> break
                }
            }
            if (digits == 0) fail()
            return bounded(BigDecimal(input.substring(start, position)))
        }

        private fun bounded(value: BigDecimal): BigDecimal {
            if (value.signum() != 0) {
                // Integer digits equal precision minus scale. For 1.2E+70, precision 2 and scale
                // -69 give 71 digits, which exceeds 64 and fails. Zero is exempt.
                val integerDigits = value.precision() - value.scale()
                if (integerDigits > 64 || value.scale() > 96 || value.scale() < -64) {
                    fail(ErrorCode.RESULT_LIMIT)
                }
            }
            return value
        }
    }
}
