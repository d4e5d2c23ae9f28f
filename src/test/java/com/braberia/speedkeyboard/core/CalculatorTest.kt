/*
 * Tests Calculator.evaluate through two helpers that cast the result to Success or Error, so a
 * result of the other kind fails with ClassCastException. The expected values show exact decimal
 * output, a percent taken relative to the left operand, and squaring binding tighter than a
 * leading minus.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.calculator.Calculator
import com.braberia.speedkeyboard.core.calculator.Calculator.ErrorCode
import com.braberia.speedkeyboard.core.calculator.Calculator.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class CalculatorTest {
    private fun value(expression: String) = (Calculator.evaluate(expression) as Result.Success).text
    private fun error(expression: String) = (Calculator.evaluate(expression) as Result.Error).code

    @Test
    fun evaluatesWithPrecedencePercentAndExactDecimals() {
        assertEquals("14", value("2 × (3 + 4)"))
        assertEquals("0.3", value("0.1 + 0.2"))
        // 10% of 200 is 20, and adding it gives 220.
        assertEquals("220", value("200 + 10%"))
        // ² applies to 3 before negation: -(3²) is -9, not 9.
        assertEquals("-9", value("-3²"))
        assertEquals("3", value("√9"))
    }

    @Test
    fun reportsErrorsInsteadOfResults() {
        assertEquals(ErrorCode.DIVISION_BY_ZERO, error("1 ÷ 0"))
        assertEquals(ErrorCode.NEGATIVE_ROOT, error("√(0 - 4)"))
        // Two numbers with no operator between them are INVALID, and blank input is EMPTY.
        assertEquals(ErrorCode.INVALID, error("2 3"))
        assertEquals(ErrorCode.EMPTY, error("  "))
    }
}
