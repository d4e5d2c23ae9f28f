/*
 * Keeps personal words, each a word with a language tag, under a 10,000-entry limit: filters them
 * for display, edits one entry, and imports lines of text. Import takes two steps: preview
 * classifies lines against the saved words, then merge appends the preview's additions. Every
 * function returns a new list and rejects bad input through require, which throws
 * IllegalArgumentException with a user-facing message.
 */
package com.braberia.speedkeyboard.core.config

object PersonalWordsManager {
    const val LIMIT = 10_000
    private const val MAX_IMPORT_BYTES = 1048576

    data class ImportPreview(
        val valid: Int,
        val duplicates: Int,
        val invalid: Int,
        val additions: List<PersonalWord>
    )

    /**
     * Null language matches all tags; an empty query matches every word. Ties in case-insensitive
     * order fall back to exact text, then language.
     */
    fun matching(words: List<PersonalWord>, query: String, language: String?): List<PersonalWord> =
        words.filter { (language == null || it.language == language) && it.word.contains(query, true) }
            .sortedWith(compareBy<PersonalWord> { it.word.lowercase() }.thenBy { it.word }.thenBy { it.language })

    /**
     * A null original appends the replacement; otherwise every entry equal to original is swapped.
     */
    fun replace(words: List<PersonalWord>, original: PersonalWord?, replacement: PersonalWord): List<PersonalWord> {
        replacement.validate()
        require(original == null || original in words) { "This word is no longer saved. Reopen the manager." }
        // Saving an entry unchanged is allowed.
        require(replacement == original || replacement !in words) { "This exact word and language are already saved." }
        val result = if (original == null) words + replacement else words.map { if (it == original) replacement else it }
        require(result.size <= LIMIT) { "Personal words are limited to 10,000 entries." }
        return result
    }

    fun preview(text: String, language: String, existing: List<PersonalWord>): ImportPreview {
        require(validLanguageTag(language)) { "Enter a valid language tag." }
        // Counts UTF-8 bytes, not characters.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_IMPORT_BYTES) { "Use at most 1 MiB of text." }
        // Strips a leading BOM; blank lines are skipped and not counted.
        val lines = text.removePrefix("\uFEFF").lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        require(lines.size <= LIMIT) { "Import at most 10,000 non-empty lines." }

        var valid = 0
        var duplicates = 0
        var invalid = 0
        // Seeding with saved words makes both already-saved words and repeated lines count as
        // duplicates, which are also counted as valid.
        val seen = existing.toMutableSet()
        val additions = mutableListOf<PersonalWord>()
        for (line in lines) {
            val word = PersonalWord(line, language)
            runCatching { word.validate() }
                .onFailure { invalid++ }
                .onSuccess {
                    valid++
                    if (seen.add(word)) additions += word else duplicates++
                }
        }
        return ImportPreview(valid, duplicates, invalid, additions)
    }

    fun merge(existing: List<PersonalWord>, preview: ImportPreview): List<PersonalWord> {
        require(preview.invalid == 0) { "Correct invalid lines before importing." }
        // distinct drops words saved since the preview was built.
        val result = (existing + preview.additions).distinct()
        require(result.size <= LIMIT) { "Import would exceed the 10,000-word limit. Nothing was imported." }
        result.forEach(PersonalWord::validate)
        return result
    }
}
