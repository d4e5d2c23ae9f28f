/*
 * Turns typed input into a ranked list of candidate strings. Korean variants get a single result
 * from Hangul; every other variant looks up a normalized key in the dictionary. Exact whole-key
 * matches come first. Cangjie then adds combinations of per-code matches, and the other variants
 * add segmentations of the key into dictionary entries, each kept to its cheapest options.
 * Duplicates are dropped, keeping the first occurrence.
 */
package com.braberia.speedkeyboard.core.conversion

import java.io.IOException
import java.text.Normalizer

internal class ConversionEngine(
    val variant: ConversionVariant,
    private val dictionary: ConversionDictionary? = null,
) {
    @Throws(IOException::class)
    fun candidates(raw: String): List<String> {
        // Empty input or input over 128 chars gives no candidates, which also bounds the
        // segmentation work below.
        if (raw.isEmpty() || raw.length > 128) return emptyList()
        if (variant == ConversionVariant.KOREAN_JAMO) return listOf(Hangul.compose(raw))
        if (variant == ConversionVariant.KOREAN_ROMANIZATION) return listOf(Hangul.romanize(raw))
        // Non-Korean variants need a dictionary; without one, requireNotNull throws
        // IllegalArgumentException.
        val dictionary = requireNotNull(dictionary)
        val key = normalize(raw)
        val exact = dictionary.lookup(key).sortedBy { it.cost }.map { it.text }
        if (variant.name.startsWith("CANGJIE")) {
            // Space-separated codes: combine the per-code matches, keeping the cheapest combinations.
            val parts = key.trim().split(Regex("\\s+"))
            if (parts.size == 1) return exact
            var beam = listOf(ConversionCandidate("", 0))
            for (part in parts) {
                // A code with no match ends the combination and only the exact matches are
                // returned.
                val options = dictionary.lookup(part).take(32)
                if (options.isEmpty()) return exact
                // Each code multiplies the beam by its options before the cut: for example, 64
                // prefixes times 32 options gives 2,048 candidates, trimmed back to the 64
                // cheapest.
                beam = beam.flatMap { prefix ->
                    options.map { ConversionCandidate(prefix.text + it.text, prefix.cost + it.cost) }
                }.sortedBy { it.cost }.take(64)
            }
            return (exact + beam.map { it.text }).distinct()
        }

        // Segment the key into dictionary entries; beam[i] holds phrases covering key[0, i).
        val maxPhrase = 32
        val beam = Array(key.length + 1) { mutableListOf<ConversionCandidate>() }
        beam[0].add(ConversionCandidate("", 0))
        for (start in key.indices) {
            if (beam[start].isEmpty()) continue
            // Later ends only add to later buckets, so the 12 cheapest distinct prefixes here are
            // picked once.
            val prefixes = beam[start].sortedBy { it.cost }.distinctBy { it.text }.take(12)
            // A segment ends at most 32 chars after start and never past the key. For example,
            // with a key of length 5 and start 3, the ends are 4 and 5.
            for (end in (start + 1)..minOf(key.length, start + maxPhrase)) {
                val segment = key.substring(start, end)
                val matches = dictionary.lookup(segment).sortedBy { it.cost }.take(8)
                for (prefix in prefixes) {
                    for (match in matches) {
                        beam[end].add(
                            ConversionCandidate(
                                prefix.text + match.text,
                                prefix.cost + match.cost + 2_000,
                            )
                        )
                    }
                }
                // Once a bucket holds more than 48 entries it is cut to 12. It can grow again
                // before its own start is reached, where it is cut again.
                if (beam[end].size > 48) {
                    beam[end] = beam[end].sortedBy { it.cost }.distinctBy { it.text }
                        .take(12).toMutableList()
                }
            }
        }
        // If no segmentation covers the whole key, the last bucket is empty and only the exact
        // matches remain.
        val phrase = beam.last().sortedBy { it.cost }.map { it.text }
        return (exact + phrase).distinct()
    }

    @Throws(IOException::class)
    fun normalize(raw: String): String {
        var value = Normalizer.normalize(raw, Normalizer.Form.NFC).lowercase()
        if (variant.name.startsWith("CANGJIE")) return value
        // Shifting by 0x60 maps each katakana onto its hiragana, for example 'カ' (U+30AB) to 'か'
        // (U+304B).
        if (variant == ConversionVariant.HIRAGANA_KANJI || variant == ConversionVariant.KATAKANA_KANJI) {
            // Katakana to the matching hiragana.
            return value.map { if (it in 'ァ'..'ヶ') it - 0x60 else it }
                .joinToString("")
        }
        value = value.replace('ü', 'v').replace("u:", "v")
        // NFD splits a toned ü into u, diaeresis and tone mark, so "lǘ" becomes "lv". The
        // remaining marks, spaces, tone digits and apostrophes are then dropped, so "ni3 hao3"
        // becomes "nihao".
        value = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("u\u0308", "v")
            .filterNot {
                Character.getType(it).toByte() == Character.NON_SPACING_MARK ||
                    it.isWhitespace() || it in '1'..'6' || it == '\''
            }
        return value
    }
}
