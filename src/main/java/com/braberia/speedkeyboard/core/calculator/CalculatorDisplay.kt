/*
 * Formats calculator output: decides whether the expression stays visible and groups whole-number
 * digits with commas.
 */
package com.braberia.speedkeyboard.core.calculator

object CalculatorDisplay {
    /** The expression is shown only while no result is confirmed. */
    fun showExpression(confirmedResult: String?): Boolean = confirmedResult == null
    fun grouped(raw: String): String {
        // Text not matching a plain decimal, such as "1E5", is returned unchanged. "-1234567.89"
        // becomes "-1,234,567.89".
        if (!raw.matches(Regex("-?[0-9]+(\\.[0-9]+)?"))) return raw
        val parts = raw.removePrefix("-").split('.', limit = 2)
        val whole = parts[0].reversed().chunked(3).joinToString(",").reversed()
        return (if (raw.startsWith("-")) "-" else "") + whole + parts.getOrElse(1) { "" }.let { if (it.isEmpty()) "" else ".$it" }
    }
}
