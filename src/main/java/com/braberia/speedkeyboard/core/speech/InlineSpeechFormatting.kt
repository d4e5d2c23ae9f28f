/*
 * Turns one recognized utterance into text for insertion. Spoken punctuation phrases become
 * symbols, stray spaces are tidied, and a code-point scan uppercases the first letter of each
 * sentence. The scan starts from a capitalization decision based on the text before the cursor.
 * spokenCommandBoundaries uses the same phrase tables to mark which word positions a command
 * covers.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.SentenceCapitalization
import java.util.Locale

/** Applies spoken/automatic language formatting to one bounded utterance insertion. */
object InlineSpeechFormatting {
    private val english = linkedMapOf(
        "new paragraph" to "\n\n", "new line" to "\n", "question mark" to "?",
        "exclamation mark" to "!", "full stop" to ".", "comma" to ",",
        "semicolon" to ";", "colon" to ":"
    )
    /**
     * Phrases containing "point" come before bare "point", so format replaces them whole first.
     * Both apostrophe forms are listed because the regex matches them literally.
     */
    private val french = linkedMapOf(
        "nouveau paragraphe" to "\n\n", "nouvelle ligne" to "\n", "point d’interrogation" to "?",
        "point d'interrogation" to "?", "point d’exclamation" to "!",
        "point d'exclamation" to "!", "point virgule" to ";",
        "deux points" to ":", "virgule" to ",", "point" to "."
    )

    /** Returns token boundaries covered by a spoken command. */
    internal fun spokenCommandBoundaries(words: List<String>, locale: Locale): Set<Int> {
        // Each phrase becomes a word list with curly apostrophes straightened, so it matches the
        // normalized input words.
        val commands = (if (locale.language == "fr") french else english).keys.map {
            it.replace('’', '\'').split(' ')
        }
        val normalized = words.map { it.lowercase(locale).replace('’', '\'') }
        return buildSet {
            for (index in normalized.indices) commands.forEach { command ->
                if (index + command.size <= normalized.size &&
                    normalized.subList(index, index + command.size) == command)
                    // The range is inclusive, so a two-word match at index 3 adds 3, 4 and 5,
                    // which includes the boundary after the last word.
                    addAll(index..(index + command.size))
            }
        }
    }

    fun format(raw: String, locale: Locale, spokenCommands: Boolean, beforeCursor: String): String {
        // Input and output are capped at 8192 chars; a longer value throws
        // IllegalArgumentException.
        require(raw.length <= 8192 && beforeCursor.length <= 8192)
        var text = raw
        if (spokenCommands) for ((phrase, value) in if (locale.language == "fr") french else english)
            // The lookarounds stop a phrase from matching inside a longer word, so "comma" in
            // "commas" is left alone. Matching ignores case.
            text = Regex("(?iu)(?<![\\p{L}\\p{N}])${Regex.escape(phrase)}(?![\\p{L}\\p{N}])")
                .replace(text, value)
        // For example, "hello comma world" becomes "hello , world" and then "hello, world" once
        // the space before punctuation is dropped.
        text = text
            .replace(Regex(" {2,}"), " ")
            .replace(Regex(" +([,.!?;:])"), "\$1")
            .replace(Regex(" *\n *"), "\n")
            .trim(' ')
        // The first letter is uppercased only if SentenceCapitalization decides so from the text
        // before the cursor.
        var capitalize = SentenceCapitalization.shouldCapitalize(
            true, true, false, false, false, false, false,
            beforeCursor, beforeCursor.isEmpty(), false
        )
        // This is set by a terminator and kept through closing quotes and brackets, so in "done.)
        // next" the letter n is still uppercased.
        var pendingTerminal = false
        val output = StringBuilder()
        var index = 0
        while (index < text.length) {
            val code = Character.codePointAt(text, index)
            val value = String(Character.toChars(code))
            // The scan advances by code point so surrogate pairs stay whole.
            index += Character.charCount(code)
            if (Character.isLetter(code)) {
                output.append(if (capitalize) value.uppercase(locale) else value)
                capitalize = false; pendingTerminal = false
            } else {
                output.append(value)
                when {
                    code == '\n'.code || code == '\r'.code -> { capitalize = true; pendingTerminal = false }
                    code in listOf('.'.code, '!'.code, '?'.code, 0x3002, 0xff01, 0xff1f) ->
                        pendingTerminal = true
                    // A space after a pending terminator arms capitalization, so "end. next"
                    // becomes "end. Next".
                    Character.isWhitespace(code) && pendingTerminal -> {
                        capitalize = true; pendingTerminal = false
                    }
                    code !in listOf('"'.code, '\''.code, 0x201d, 0x2019, ')'.code, ']'.code) &&
                        !Character.isWhitespace(code) -> pendingTerminal = false
                }
            }
        }
        return output.toString().also { require(it.length <= 8192) }
    }
}
