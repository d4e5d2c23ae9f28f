package com.braberia.speedkeyboard.core.games

import java.text.BreakIterator
import java.text.Normalizer
import java.util.Locale

/**
 * Word bank for the typing game: a short list of everyday words, each with a clue.
 */
object GameWords {

    data class Word(val text: String, val clue: String)

    fun forLocale(locale: Locale): List<Word> = when (locale.language) {
        "fr" -> listOf(
            Word("école", "Lieu pour apprendre"),
            Word("soleil", "Il éclaire le jour"),
            Word("livre", "On le lit"),
            Word("banane", "Fruit jaune"),
            Word("étoile", "Elle brille la nuit"),
            Word("rivière", "Eau qui coule"),
            Word("lettre", "Dans un mot"),
            Word("clavier", "Pour écrire"),
        )
        else -> listOf(
            Word("school", "A place to learn"),
            Word("sunshine", "Light from the sun"),
            Word("book", "Something to read"),
            Word("banana", "A yellow fruit"),
            Word("planet", "A world in space"),
            Word("river", "Flowing water"),
            Word("letter", "Part of a word"),
            Word("keyboard", "Keys for typing"),
        )
    }

    /**
     * Splits a word into grapheme clusters after NFC normalization. The word
     * must be 1 to 64 chars long, split into 2 to 16 clusters, and consist only
     * of letters and combining marks.
     */
    fun graphemes(text: String): List<String> {
        // Length is checked before normalization, so a decomposed spelling counts its combining
        // marks.
        require(text.length in 1..64)
        val word = Normalizer.normalize(text, Normalizer.Form.NFC)
        val expected = word.codePoints().allMatch {
            // Combining marks are allowed because some letters have no precomposed form and keep a
            // separate mark after NFC.
            Character.isLetter(it) || Character.getType(it) == Character.COMBINING_SPACING_MARK.toInt()
                || Character.getType(it) == Character.NON_SPACING_MARK.toInt()
        }
        require(expected)
        // Splits by user-perceived character, so a letter with its marks stays one cluster.
        val breaker = BreakIterator.getCharacterInstance(Locale.ROOT)
        breaker.setText(word)
        val clusters = mutableListOf<String>()
        var start = breaker.first()
        var end = breaker.next()
        while (end != BreakIterator.DONE) {
            clusters.add(word.substring(start, end))
            start = end
            end = breaker.next()
        }
        // For example, "book" gives 4 clusters, and a one-letter word is rejected.
        require(clusters.size in 2..16)
        return clusters.toList()
    }
}
