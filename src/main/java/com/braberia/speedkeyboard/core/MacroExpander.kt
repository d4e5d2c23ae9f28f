/*
 * Expands a named macro into text, resolving escapes, date and time tokens, Unicode tokens and
 * references to other macros. Macros are grouped by name once, when the expander is built. Each
 * expandName call walks one definition and recurses for each reference, carrying the chain of
 * names currently being expanded. Unknown, duplicate or recursive names, unclosed tokens and
 * oversized output throw instead of returning partial text.
 */
package com.braberia.speedkeyboard.core

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

class MacroExpander(macros: List<Macro>) {
    /**
     * Grouping keeps every macro that shares a name, so expandName can reject duplicates as
     * ambiguous.
     */
    private val entries = macros.groupBy(Macro::name)

    fun expand(name: String, now: ZonedDateTime, locale: Locale): String = expandName(name, now, locale, emptyList())

    private fun expandName(name: String, now: ZonedDateTime, locale: Locale, stack: List<String>): String {
        // stack holds the names already being expanded, so A referencing B referencing A fails
        // here; the check below also caps the chain at eight names.
        require(name !in stack) { "Recursive macro" }
        require(stack.size < 8) { "Macro nesting exceeds eight levels" }
        val definitionList = entries[name] ?: error("Unknown macro")
        require(definitionList.size == 1) { "Ambiguous macro" }
        val definition = definitionList.single()
        val output = StringBuilder()
        // The count is per call, so nested output counts inside its own call and again when it is
        // appended here.
        var totalCodePoints = 0

        fun append(value: String) {
            value.codePoints().forEach { scalar ->
                require(scalar !in 0xD800..0xDFFF) { "Unpaired surrogate in macro" }
                totalCodePoints++
                require(totalCodePoints <= 100_000) { "Expansion too large" }
            }
            output.append(value)
        }

        var index = 0
        while (index < definition.expansion.length) {
            // A backslash escapes only <, > and itself; "\<date>" yields the literal "<date>", and
            // any other backslash is copied as is.
            if (
                definition.expansion[index] == '\\' &&
                index + 1 < definition.expansion.length &&
                definition.expansion[index + 1] in "<>\\"
            ) {
                append(definition.expansion[index + 1].toString())
                index += 2
                continue
            }
            if (definition.expansion[index] == '<') {
                // The token runs to the next '>', so a '<' inside it becomes part of the token
                // name.
                val end = definition.expansion.indexOf('>', index + 1)
                require(end >= 0) { "Unclosed token" }
                val token = definition.expansion.substring(index + 1, end)
                // Any other token is a macro reference with an optional "macro:" prefix;
                // "<macro:date>" reaches a macro named date instead of the date token.
                val replacement = when {
                    token == "date" -> now.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale))
                    token == "time" -> now.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
                    // One to six hex digits after u name a code point, for example "<u41>" gives
                    // "A".
                    token.startsWith("u") && token.drop(1).matches(Regex("[0-9A-Fa-f]{1,6}")) -> {
                        val codePoint = token.drop(1).toInt(16)
                        require(codePoint in 0..0x10FFFF && codePoint !in 0xD800..0xDFFF) {
                            "Invalid Unicode scalar"
                        }
                        String(Character.toChars(codePoint))
                    }

                    else -> expandName(token.removePrefix("macro:"), now, locale, stack + name)
                }
                append(replacement)
                index = end + 1
                continue
            }
            // Plain text is copied one code point at a time so surrogate pairs are never split.
            val codePoint = definition.expansion.codePointAt(index)
            append(String(Character.toChars(codePoint)))
            index += Character.charCount(codePoint)
        }
        return output.toString()
    }
}
