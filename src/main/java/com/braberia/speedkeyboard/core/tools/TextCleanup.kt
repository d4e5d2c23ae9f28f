/*
 * Validates the inputs, then splits the source into lines while keeping each line separator. It
 * cleans spaces on each line, optionally joins lines, replaces literal matches that sit on
 * grapheme boundaries and optionally adds list prefixes. It then counts graphemes and words in the
 * result. Each stage consumes the string built by the stage before it.
 */
package com.braberia.speedkeyboard.core.tools

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator
import java.util.Locale

/**
 * On-device text transformation: optional whitespace cleanup, line joining, literal find and
 * replace, and list formatting, followed by grapheme and word counts of the result.
 *
 * Literal find text only counts as a match when both of its ends fall on grapheme-cluster
 * boundaries.
 */
object TextCleanup {
    /**
     * The cap is measured in UTF-16 code units via String.length. It applies to the source, find,
     * replacement, replacement output and final text.
     */
    const val MAX_CHARS = 8192

    enum class ListStyle { UNCHANGED, BULLETS, NUMBERED }

    data class Options(
        val extraSpaces: Boolean = true,
        val trimLineEnds: Boolean = true,
        val joinWrappedLines: Boolean = false,
        val listStyle: ListStyle = ListStyle.UNCHANGED,
        val find: String = "",
        val replacement: String = ""
    )

    /**
     * Plain class rather than a data class; its toString() never includes the text.
     */
    class Result internal constructor(
        val text: String,
        val characters: Int,
        val words: Int,
        val matches: Int,
        val changed: Boolean
    ) {
        override fun toString(): String = "TextCleanup.Result([redacted])"
    }

    fun process(source: String, options: Options = Options(), locale: Locale = Locale.getDefault()): Result {
        require(source.length <= MAX_CHARS)
        source.requireValidUnicode()
        require(options.find.length <= MAX_CHARS && options.replacement.length <= MAX_CHARS)
        options.find.requireValidUnicode()
        options.replacement.requireValidUnicode()

        var matches = 0

        // Split while keeping each original line separator.
        val pattern = Regex("\r\n|\r|\n")
        // There is always one more line than separators. For example, "a\r\nb\n" gives lines
        // ["a","b",""] and separators ["\r\n","\n"], so lines[i + 1] below is always in range.
        val lineMatches = pattern.findAll(source).toList()
        val lines = ArrayList<String>()
        val separators = ArrayList<String>()
        var start = 0
        for (match in lineMatches) {
            lines.add(source.substring(start, match.range.first))
            separators.add(match.value)
            start = match.range.last + 1
        }
        lines.add(source.substring(start))

        for (i in lines.indices) {
            var value = lines[i]
            // Runs of two or more spaces or tabs collapse to one space, while a lone tab is kept.
            if (options.extraSpaces) value = value.replace(Regex("[ \t]{2,}"), " ")
            if (options.trimLineEnds) value = value.trimEnd(' ', '\t')
            lines[i] = value
        }

        val joined = buildString {
            for (i in lines.indices) {
                append(lines[i])
                if (i < separators.size) {
                    // A separator becomes a space only when both neighbouring lines are non-empty
                    // after cleanup, so blank lines still split paragraphs: "a\nb\n\nc" becomes "a
                    // b\n\nc".
                    if (options.joinWrappedLines &&
                        lines[i].isNotEmpty() && lines[i + 1].isNotEmpty()
                    ) {
                        append(' ')
                    } else {
                        append(separators[i])
                    }
                }
            }
        }

        val replaced = if (options.find.isEmpty()) {
            joined
        } else {
            val boundaries = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(joined) }
            val output = StringBuilder()
            var read = 0
            while (read < joined.length) {
                val found = joined.indexOf(options.find, read)
                if (found < 0) {
                    output.append(joined, read, joined.length)
                    break
                }
                val end = found + options.find.length
                // A hit whose start or end falls inside a grapheme cluster, such as "e" followed
                // by a combining accent, is skipped by copying one char and rescanning from found
                // + 1. A real match resumes after its end, so the inserted replacement is never
                // searched again.
                if (boundaries.isBoundary(found) && boundaries.isBoundary(end)) {
                    output.append(joined, read, found).append(options.replacement)
                    matches++
                    read = end
                } else {
                    output.append(joined, read, found + 1)
                    read = found + 1
                }
                // Checking on each pass makes long replacements fail with IllegalArgumentException
                // before the whole text is built.
                require(output.length <= MAX_CHARS) { "Result exceeds 8,192 characters" }
            }
            output.toString()
        }

        val listed = if (options.listStyle == ListStyle.UNCHANGED) {
            replaced
        } else {
            var number = 0
            // Splitting on the same pattern and joining with "\n" turns every separator into LF in
            // list modes. Blank lines pass through unnumbered, so "a\n\nb" becomes "1. a\n\n2. b",
            // and trailing spaces stay after the content.
            replaced.splitToSequence(pattern).joinToString("\n") { line ->
                val content = line.trimEnd(' ', '\t')
                val ending = line.substring(content.length)
                if (content.isBlank()) line
                else {
                    number += 1
                    val prefix = if (options.listStyle == ListStyle.BULLETS) "• " else "$number. "
                    prefix + content + ending
                }
            }
        }

        val final = listed
        require(final.length <= MAX_CHARS)
        final.requireValidUnicode()

        val characterIterator = BreakIterator.getCharacterInstance(Locale.ROOT).apply { setText(final) }
        var characters = 0
        characterIterator.first()
        // Counts the segments between consecutive character boundaries, so an empty result gives
        // 0.
        while (characterIterator.next() != BreakIterator.DONE) characters += 1

        val wordIterator = BreakIterator.getWordInstance(locale).apply { setText(final) }
        var words = 0
        var wordStart = wordIterator.first()
        var wordEnd = wordIterator.next()
        while (wordEnd != BreakIterator.DONE) {
            val token = final.substring(wordStart, wordEnd)
            // The word iterator also returns space and punctuation segments, and only segments
            // with a letter or digit count, so "Hi, you!" gives 2.
            if (token.any(Char::isLetterOrDigit)) words += 1
            wordStart = wordEnd
            wordEnd = wordIterator.next()
        }

        // changed compares the text with the source, so replacing "a" with "a" reports false even
        // when matches is above 0.
        return Result(text = final, characters = characters, words = words, matches = matches, changed = final != source)
    }
}
