/*
 * Two conversions share the jamo tables and one code-point formula. compose folds a jamo stream
 * into precomposed syllable blocks by looking only at the last character already written and
 * rewriting it in place. romanize scans lowercased romanized text greedily, reading an onset, a
 * vowel and an optional coda for each syllable. Both turn jamo into positions in LEADS, VOWELS and
 * TAILS, which syllable then combines into one block.
 */
package com.braberia.speedkeyboard.core.conversion

/**
 * Composes Hangul syllable blocks from jamo input and converts romanized text to Hangul.
 */
object Hangul {
    private const val LEADS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"
    private const val VOWELS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ"
    /**
     * The leading space puts "no final" at index 0, so a tail index of 0 means an open syllable in
     * syllable and compose.
     */
    private const val TAILS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"
    private val combineV = mapOf("ㅗㅏ" to 'ㅘ', "ㅗㅐ" to 'ㅙ', "ㅗㅣ" to 'ㅚ', "ㅜㅓ" to 'ㅝ', "ㅜㅔ" to 'ㅞ', "ㅜㅣ" to 'ㅟ', "ㅡㅣ" to 'ㅢ')
    private val combineT = mapOf("ㄱㅅ" to 'ㄳ', "ㄴㅈ" to 'ㄵ', "ㄴㅎ" to 'ㄶ', "ㄹㄱ" to 'ㄺ', "ㄹㅁ" to 'ㄻ', "ㄹㅂ" to 'ㄼ', "ㄹㅅ" to 'ㄽ', "ㄹㅌ" to 'ㄾ', "ㄹㅍ" to 'ㄿ', "ㄹㅎ" to 'ㅀ', "ㅂㅅ" to 'ㅄ')
    /**
     * This is the reverse of combineT, so a compound final such as ㄺ can be split back into ㄹ and
     * ㄱ.
     */
    private val splitT = combineT.entries.associate { it.value to it.key }
    /**
     * Order matters because the first matching key wins, so doubled and two-letter keys come
     * before their single letters. The empty key matches anywhere, so a vowel with no consonant
     * before it gets ㅇ.
     */
    private val onset = linkedMapOf("kk" to "ㄲ", "tt" to "ㄸ", "pp" to "ㅃ", "ss" to "ㅆ", "jj" to "ㅉ", "ch" to "ㅊ", "g" to "ㄱ", "n" to "ㄴ", "d" to "ㄷ", "r" to "ㄹ", "l" to "ㄹ", "m" to "ㅁ", "b" to "ㅂ", "s" to "ㅅ", "j" to "ㅈ", "k" to "ㅋ", "t" to "ㅌ", "p" to "ㅍ", "h" to "ㅎ", "" to "ㅇ")
    private val vowel = linkedMapOf("yae" to "ㅒ", "yeo" to "ㅕ", "wae" to "ㅙ", "weo" to "ㅝ", "ae" to "ㅐ", "ya" to "ㅑ", "eo" to "ㅓ", "ye" to "ㅖ", "wa" to "ㅘ", "oe" to "ㅚ", "yo" to "ㅛ", "wo" to "ㅝ", "we" to "ㅞ", "wi" to "ㅟ", "yu" to "ㅠ", "eu" to "ㅡ", "ui" to "ㅢ", "a" to "ㅏ", "e" to "ㅔ", "o" to "ㅗ", "u" to "ㅜ", "i" to "ㅣ")
    /**
     * Candidates tied in rank are resolved by this order, since minByOrNull keeps the first
     * minimum.
     */
    private val coda = linkedMapOf("ng" to "ㅇ", "kk" to "ㄲ", "ks" to "ㄳ", "nj" to "ㄵ", "nh" to "ㄶ", "lg" to "ㄺ", "lm" to "ㄻ", "lb" to "ㄼ", "ls" to "ㄽ", "lt" to "ㄾ", "lp" to "ㄿ", "lh" to "ㅀ", "bs" to "ㅄ", "ss" to "ㅆ", "g" to "ㄱ", "k" to "ㄱ", "n" to "ㄴ", "d" to "ㄷ", "t" to "ㄷ", "l" to "ㄹ", "m" to "ㅁ", "b" to "ㅂ", "p" to "ㅂ", "s" to "ㅅ", "j" to "ㅈ", "ch" to "ㅊ", "h" to "ㅎ")
    /**
     * For example, l=0 (ㄱ), v=0 (ㅏ) and t=4 (ㄴ) give 0xAC00 + 4, which is 간.
     */
    private fun syllable(l: Int, v: Int, t: Int = 0) = (0xAC00 + (l * 21 + v) * 28 + t).toChar()

    fun compose(raw: String): String {
        val out = StringBuilder()
        for (i in raw.indices) {
            // Map conjoining jamo to their compatibility forms
            val c = when (val original = raw[i]) {
                in '\u1100'..<'\u1113' -> LEADS[original.code - 0x1100]
                in '\u1161'..<'\u1176' -> VOWELS[original.code - 0x1161]
                in '\u11A8'..<'\u11C3' -> TAILS[original.code - 0x11A7]
                else -> original
            }
            if (out.isEmpty()) {
                out.append(c)
                continue
            }
            // Only this last character is ever combined with, so earlier blocks are never
            // revisited.
            val p = out.last()
            val vi = VOWELS.indexOf(c)
            when {
                // Lead consonant followed by a vowel forms a syllable
                p in LEADS && vi >= 0 -> out[out.lastIndex] = syllable(LEADS.indexOf(p), vi)
                // Previous character is a complete syllable block
                p in '\uAC00'..<'\uD7A4' -> {
                    val s = p.code - 0xAC00
                    // 588 is 21 vowels × 28 tails, so this division recovers the lead index.
                    val l = s / 588
                    val v = (s / 28) % 21
                    val t = s % 28
                    when {
                        // Open syllable + vowel: combine into a compound vowel
                        vi >= 0 && t == 0 -> {
                            val cv = combineV["${VOWELS[v]}$c"]
                            if (cv != null) out[out.lastIndex] = syllable(l, VOWELS.indexOf(cv))
                            else out.append(c)
                        }
                        // Closed syllable + vowel: the final (or its last part) becomes the next syllable's onset
                        vi >= 0 -> {
                            // A compound final keeps its first part and hands its second part on.
                            // For example, 닭 followed by ㅏ becomes 달가, while 각 followed by ㅏ
                            // becomes 가가.
                            val cluster = splitT[TAILS[t]]
                            val remain = if (cluster == null) 0 else TAILS.indexOf(cluster[0])
                            val move = cluster?.get(1) ?: TAILS[t]
                            val li = LEADS.indexOf(move)
                            if (li >= 0) {
                                out[out.lastIndex] = syllable(l, v, remain)
                                out.append(syllable(li, vi))
                            } else out.append(c)
                        }
                        // Open syllable + consonant: add it as the final
                        t == 0 && TAILS.indexOf(c) > 0 -> out[out.lastIndex] = syllable(l, v, TAILS.indexOf(c))
                        // Closed syllable + consonant: combine into a compound final
                        t > 0 -> {
                            val ct = combineT["${TAILS[t]}$c"]
                            if (ct != null) out[out.lastIndex] = syllable(l, v, TAILS.indexOf(ct))
                            else out.append(c)
                        }
                        else -> out.append(c)
                    }
                }
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    // Returns true if a valid onset+vowel pair starts at the beginning of `s`
    private fun startsSyllable(s: String): Boolean =
        onset.keys.any { o -> s.startsWith(o) && vowel.keys.any { v -> s.substring(o.length).startsWith(v) } }

    private fun hasOnsetThenVowel(rest: String): Boolean =
        onset.keys.any { o -> o.isNotEmpty() && rest.startsWith(o) && vowel.keys.any { v -> rest.substring(o.length).startsWith(v) } }

    // Ranks the text after a coda candidate: word boundary first, then a consonant-led syllable, then anything else
    private fun codaRestValue(rest: String): Int = when {
        rest.isEmpty() || rest[0] in "-' " -> 0
        hasOnsetThenVowel(rest) -> 1
        else -> 2
    }

    fun romanize(raw: String): String {
        val out = StringBuilder()
        val s = raw.lowercase()
        var i = 0
        while (i < s.length) {
            // Hyphens and apostrophes only separate syllables and are dropped from the output.
            if (s[i] == '-' || s[i] == '\'') { i++; continue }

            // An onset is taken only if a vowel follows it. Text that cannot begin a syllable is
            // copied through one character at a time.
            val o = onset.keys.firstOrNull { s.startsWith(it, i) && vowel.keys.any { v -> s.startsWith(v, i + it.length) } }
            if (o == null) { out.append(s[i]); i++; continue }
            i += o.length
            val v = vowel.keys.first { s.startsWith(it, i) }
            i += v.length
            var c = ""
            // No coda is taken when the rest could start a syllable, so "hana" gives 하나 and not
            // 한아.
            if (!startsSyllable(s.substring(i))) {
                // A candidate must end the text, be followed by a non-letter, or be followed by a
                // syllable start. For example, in "hangeul" after "ha", "n" ranks 1 because "geul"
                // follows, while "ng" ranks 2 because only "eul" follows. So 한글 results.
                coda.keys
                    .filter { s.startsWith(it, i) && (i + it.length == s.length || !s[i + it.length].isLetter() || startsSyllable(s.substring(i + it.length))) }
                    .minByOrNull { codaRestValue(s.substring(i + it.length)) }
                    ?.let { c = it }
            }
            i += c.length

            // getValue cannot fail here because o, v and c were all taken from the maps' own keys.
            val li = LEADS.indexOf(onset.getValue(o)[0])
            val vi = VOWELS.indexOf(vowel.getValue(v)[0])
            val ti = if (c.isEmpty()) 0 else TAILS.indexOf(coda.getValue(c)[0])
            out.append(syllable(li, vi, ti))
        }
        return out.toString()
    }
}
