/*
 * Accepts a chosen token for literal learning only if it equals the typed token, is a valid word
 * of at most 32 code points, and starts with no listed prefix.
 */
package com.braberia.speedkeyboard.core.prediction

import java.util.Locale

object ExplicitLiteralLearning {
    fun matches(token: String, chosen: String, before: String, after: String): Boolean {
        if (token != chosen || !AdaptiveVocabulary.validWord(token) || token.codePointCount(0, token.length) > 32) return false
        val active = before.takeLastWhile { !it.isWhitespace() }
        // The non-whitespace run ending at the cursor must be exactly the token, so partial words
        // are rejected.
        if (active != token) return false
        if (after.isNotEmpty() && !after.first().isWhitespace()) return false
        val lower = token.lowercase(Locale.ROOT)
        val sensitivePrefixes = listOf("sk-", "gsk-", "ghp-", "github-", "xoxb-", "xoxp-", "aiza", "bearer")
        return sensitivePrefixes.none { lower.startsWith(it) }
    }
}
