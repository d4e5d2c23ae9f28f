/*
 * Writes and reads a small JSON subset for backups: null, booleans, integers, strings, lists and
 * string-keyed maps, with no fractions or exponents. write walks a value recursively into one
 * StringBuilder, checking the output limit before every append and sorting map keys so equal maps
 * give equal text. parse hands the text to a single-use Parser whose cursor enforces size, depth,
 * node, array and string limits. Any violation throws instead of returning a partial result.
 */
package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.core.config.requireValidUnicode

object BackupJson {
    /**
     * Compared with the input's char count in parse, and used as the default output cap in write.
     */
    private const val MAX_JSON_BYTES = 8388608
    /**
     * The root value has depth 0 and each enclosing array or object adds 1, in both emit and the
     * parser.
     */
    private const val MAX_DEPTH = 16
    /**
     * Counts every value the parser reads, containers and scalars alike; object keys are read by
     * string and are not counted.
     */
    private const val MAX_NODES = 600000
    private const val MAX_ARRAY = 50000
    /**
     * Applies to each parsed string's length after its escapes are decoded.
     */
    private const val MAX_STRING_CHARS = 400000

    /**
     * Returns LinkedHashMap for objects, ArrayList for arrays, Long for numbers, or a String,
     * Boolean or null.
     */
    fun parse(text: String): Any? {
        require(text.length <= MAX_JSON_BYTES) { "JSON exceeds size limit" }
        return Parser(text).parse()
    }

    /**
     * Emits compact JSON with no whitespace; going past limit chars throws rather than truncating.
     */
    fun write(value: Any?, limit: Int = MAX_JSON_BYTES): String {
        val out = StringBuilder()
        emit(out, limit, value, 0)
        return out.toString()
    }

    /**
     * The sum is compared as Long so that a length near Int.MAX_VALUE cannot overflow.
     */
    private fun appendText(out: StringBuilder, limit: Int, text: String) {
        require(out.length.toLong() + text.length <= limit.toLong())
        out.append(text)
    }

    private fun emit(out: StringBuilder, limit: Int, v: Any?, depth: Int) {
        require(depth <= MAX_DEPTH)
        when (v) {
            null -> appendText(out, limit, "null")
            is String -> {
                // Strings that requireValidUnicode refuses are rejected before any of their text
                // is written.
                requireValidUnicode(v)
                appendText(out, limit, "\"")
                for (c in v) {
                    when (c) {
                        '\\' -> appendText(out, limit, "\\\\")
                        '"' -> appendText(out, limit, "\\\"")
                        '\n' -> appendText(out, limit, "\\n")
                        '\r' -> appendText(out, limit, "\\r")
                        '\t' -> appendText(out, limit, "\\t")
                        else -> {
                            if (c.code < 0x20) {
                                appendText(out, limit, "\\u" + c.code.toString(16).padStart(4, '0'))
                            } else {
                                // Plain chars are appended one at a time, so this check alone
                                // keeps out.length within limit.
                                require(out.length < limit)
                                out.append(c)
                            }
                        }
                    }
                }
                appendText(out, limit, "\"")
            }
            is Boolean, is Int, is Long -> appendText(out, limit, v.toString())
            is List<*> -> {
                appendText(out, limit, "[")
                v.forEachIndexed { i, item ->
                    if (i > 0) appendText(out, limit, ",")
                    emit(out, limit, item, depth + 1)
                }
                appendText(out, limit, "]")
            }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = v as Map<Any?, Any?>
                appendText(out, limit, "{")
                // Every key must be a String or the cast throws; keys are written in sorted order,
                // so the output does not depend on map iteration order.
                map.keys.map { it as String }.sorted().forEachIndexed { i, key ->
                    if (i > 0) appendText(out, limit, ",")
                    emit(out, limit, key, depth + 1)
                    appendText(out, limit, ":")
                    emit(out, limit, map[key], depth + 1)
                }
                appendText(out, limit, "}")
            }
            else -> throw IllegalArgumentException("Unsupported JSON value")
        }
    }

    /**
     * One cursor over text: at only moves forward and nodes accumulates over the whole document,
     * so an instance serves a single parse.
     */
    private class Parser(private val text: String) {
        private var at = 0
        private var nodes = 0
        fun parse(): Any? {
            val v = value(0)
            whitespace()
            // Only whitespace may follow the root value, so input such as "1 2" fails here.
            require(at == text.length) { "Trailing JSON content" }
            return v
        }

        private fun whitespace() {
            while (at < text.length && text[at] in " \n\r\t") at++
        }

        private fun value(depth: Int): Any? {
            require(++nodes <= MAX_NODES) { "JSON node limit exceeded" }
            require(depth <= MAX_DEPTH) { "JSON nesting exceeds limit" }
            whitespace()
            require(at < text.length) { "Unexpected end of JSON" }
            // Dispatches on the first non-whitespace char; anything that is not a bracket, a quote
            // or a literal start is read as an integer.
            return when (text[at]) {
                '{' -> {
                    at++
                    val map = linkedMapOf<String, Any?>()
                    whitespace()
                    // Empty {} and [] return here because the loop below needs at least one
                    // member.
                    if (take('}')) return map
                    do {
                        whitespace()
                        require(at < text.length && text[at] == '"')
                        val key = string()
                        // A repeated key is refused rather than letting the later value overwrite
                        // the earlier one.
                        require(!map.containsKey(key)) { "Duplicate JSON key" }
                        whitespace()
                        require(take(':'))
                        map[key] = value(depth + 1)
                        whitespace()
                    } while (take(','))
                    require(take('}'))
                    map
                }
                '[' -> {
                    at++
                    val list = ArrayList<Any?>()
                    whitespace()
                    if (take(']')) return list
                    do {
                        // The size is checked before each add, so an array can hold at most
                        // MAX_ARRAY elements.
                        require(list.size < MAX_ARRAY) { "JSON array exceeds limit" }
                        // A comma always demands another value, so "[1,]" fails once ']' reaches
                        // the integer branch.
                        list.add(value(depth + 1))
                        whitespace()
                    } while (take(','))
                    require(take(']'))
                    list
                }
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> {
                    // Accepts only an optional minus and digits; a value outside the Long range
                    // makes toLongOrNull return null, which raises an error.
                    val start = at
                    take('-')
                    require(at < text.length && text[at] in '0'..'9')
                    // A leading 0 is taken on its own, so "01" stops after the 0 and then fails on
                    // the leftover 1.
                    if (text[at] == '0') at++ else while (at < text.length && text[at] in '0'..'9') at++
                    text.substring(start, at).toLongOrNull() ?: error("Invalid JSON integer")
                }
            }
        }

        private fun take(c: Char): Boolean {
            if (at < text.length && text[at] == c) {
                at++
                return true
            }
            return false
        }

        /**
         * Only checks that the whole word sits at the cursor, so "nul" or "trux" fail here.
         */
        private fun literal(word: String, result: Any?): Any? {
            require(text.startsWith(word, at))
            at += word.length
            return result
        }

        /**
         * Expects the cursor on the opening quote and leaves it just past the closing quote.
         */
        private fun string(): String {
            require(take('"'))
            val out = StringBuilder()
            while (at < text.length) {
                val c = text[at++]
                if (c == '"') return out.toString().also { requireValidUnicode(it) }
                // Raw chars below 0x20 are refused; they may appear only in escaped form.
                require(c >= 0x20.toChar()) { "Unescaped control character" }
                if (c == '\\') {
                    require(at < text.length)
                    when (val e = text[at++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            require(at + 4 <= text.length)
                            val hex = text.substring(at, at + 4)
                            require(hex.all { it in "0123456789abcdefABCDEF" })
                            out.append((hex.toIntOrNull(16) ?: error("Invalid Unicode escape")).toChar())
                            at += 4
                        }
                        else -> error("Invalid JSON escape")
                    }
                } else out.append(c)
                require(out.length <= MAX_STRING_CHARS) { "JSON string exceeds limit" }
            }
            error("Unclosed JSON string")
        }
    }
}
