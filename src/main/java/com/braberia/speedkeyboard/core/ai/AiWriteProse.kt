package com.braberia.speedkeyboard.core.ai

/** Strips decorative Markdown emphasis from prose while protecting code, math and technical text. */
object AiWriteProse {
    const val DEFAULT_FORMAT_INSTRUCTION =
        " Do not add Markdown emphasis or decorative asterisks unless the reviewed brief explicitly asks for them. Preserve literal asterisks in math, code, wildcards, and supplied content."
    private val actions =
        setOf(
            AiAction.GRAMMAR, AiAction.COMPLETE, AiAction.POLISH, AiAction.SHORTEN,
            AiAction.STRUCTURE, AiAction.REPLY_DRAFTS, AiAction.DRAFT, AiAction.SUMMARIZE,
        )
    private val requested =
        Regex("(?iu)(?:\\b(?:use|keep|preserve|retain|include|add|apply|format|utilise[rz]?|garde[rz]?|conserve[rz]?|ajoute[rz]?|rédige[rz]?)\\b[^\\n.!?]{0,45}\\b(?:markdown|commonmark|bold|italics?|asterisks?|gras|italiques?|astérisques?)\\b|\\b(?:in|as|en)\\s+(?:markdown|commonmark|bold|italics?|gras|italiques?)\\b)")
    private val prohibited =
        Regex("(?iu)\\b(?:do not|don't|don’t|never|avoid|without|no|sans|ne pas)\\b[^\\n.!?]{0,30}\\b(?:markdown|bold|italics?|asterisks?|gras|italiques?|astérisques?)\\b")
    private val technical =
        Regex("(?iu)\\b(?:wildcards?|globs?|regex|pointers?|exponentiation|multiplication|multiply|asterisk|asterisks|astérisque|astérisques|joker)\\b")
    private val codeLine =
        Regex("^\\s*(?:(?:val|var|let|const|fun|def|class|return|import|from|include)\\s+\\S.*|(?:[a-zA-Z_][\\w.]*\\s*)?=\\s*.*|(?:/\\*|\\*/|//|#include).*)$")
    private val fence = Regex("^\\s*(~{3,}|`{3,})(?:(?<=~).*|[^`]*)")
    private val emphasis =
        Regex("(?<!\\\\)(\\*{1,3})([^\\r\\n*][^\\r\\n]{0,78}?)(?<!\\\\)\\1")
    private val prose = Regex("[\\p{L}][\\p{L}\\p{M}\\p{N}'’._-]*(?:\\s+[\\p{L}\\p{M}\\p{N}'’._-]+)*[.!?]?")

    /** Whether the action produces prose that is subject to emphasis normalization. */
    fun applies(action: AiAction): Boolean = action in actions

    /** Whether the source asks for Markdown styling without also prohibiting it. */
    fun explicitlyStyled(source: String): Boolean {
        val exact = source.take(8000)
        return requested.containsMatchIn(exact) && !prohibited.containsMatchIn(exact)
    }

    /** Neutralizes emphasis around unambiguous prose in unprotected regions. */
    fun normalize(
        output: String,
        reviewedSource: String,
        honorExplicitStyle: Boolean = true,
    ): String {
        if (output.length > 32768 || '*' !in output ||
            (honorExplicitStyle && explicitlyStyled(reviewedSource))
        ) return output
        var openFence = ""
        var math = false
        val exact = reviewedSource.take(8000)
        return output.splitToSequence('\n').joinToString("\n") { line ->
            when {
                fence.matchEntire(line.trimEnd())?.groupValues?.get(1)?.let { marker ->
                    when {
                        openFence.isEmpty() -> openFence = marker
                        openFence[0] == marker[0] && marker.length >= openFence.length ->
                            if (line.trim().all { it == marker[0] }) openFence = ""
                    }
                    true
                } == true -> line
                openFence.isNotEmpty() -> line
                line.trimStart().startsWith("\$\$") -> {
                    if (!line.trimStart().drop(2).contains("\$\$")) math = !math
                    line
                }
                math || line.startsWith("    ") || line.startsWith('\t') ||
                    technical.containsMatchIn(line) || codeLine.matches(line) || "://" in line ||
                    "](" in line || line.trimStart().startsWith("> ") -> line
                else -> normalizeUnprotected(line, exact)
            }
        }.ifBlank { output }
    }

    private fun markerAt(
        line: String,
        from: Int,
    ): Int = line.indexOfAny(charArrayOf('`', '$'), from)

    private fun prosePart(
        source: String,
        value: String,
    ): String =
        emphasis.replace(value) { match ->
            val wrapped = match.value
            val words = match.groupValues[2]
            val clearProse =
                prose.matches(words) && words.any(Char::isLetter) &&
                    ('.' !in words || words.any(Char::isWhitespace) || words.endsWith('.'))
            if (clearProse && wrapped !in source) words else wrapped
        }

    private fun normalizeUnprotected(
        line: String,
        source: String,
    ): String {
        var from = 0
        val out = StringBuilder(line.length)
        while (from < line.length) {
            val next = markerAt(line, from)
            if (next < 0) {
                out.append(prosePart(source, line.substring(from)))
                break
            }
            val ch = line[next]
            // A backtick run opens a code span closed by a run of the same length.
            val count =
                if (ch == '`') {
                    ((next until line.length).firstOrNull { line[it] != ch } ?: line.length) - next
                } else {
                    1
                }
            val token = if (count == 1) ch.toString() else ch.toString().repeat(count)
            val end = line.indexOf(token, next + count)
            // A lone or space-followed dollar sign is plain text, not inline math.
            if (ch == '$' && (end < 0 || next + 1 >= line.length || line[next + 1].isWhitespace())) {
                out.append(prosePart(source, line.substring(from, next + 1)))
                from = next + 1
                continue
            }
            out.append(prosePart(source, line.substring(from, next)))
            if (end < 0) {
                out.append(line.substring(next))
                break
            }
            out.append(line.substring(next, end + token.length))
            from = end + token.length
        }
        return out.toString()
    }
}
