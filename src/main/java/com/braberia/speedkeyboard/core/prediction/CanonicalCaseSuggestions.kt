/*
 * Builds the displayed suggestion list: the typed token, then an optional canonical-case form such
 * as "API", or "AI" for English and "IA" for French, then the candidates, with empty and duplicate
 * entries dropped. The canonical form is offered only when the caller marks it eligible and the
 * token stands alone in the surrounding text.
 */
package com.braberia.speedkeyboard.core.prediction

object CanonicalCaseSuggestions {
    private val common = mapOf(
        "api" to "API", "cpu" to "CPU", "gpu" to "GPU", "html" to "HTML",
        "https" to "HTTPS", "json" to "JSON", "pdf" to "PDF", "ssh" to "SSH",
        "usb" to "USB", "url" to "URL", "vpn" to "VPN",
    )

    fun display(
        token: String, candidates: List<String>, language: String?,
        before: String?, after: String?, eligible: Boolean,
    ): List<String> {
        val alternate = if (eligible) alternate(token, language, before, after) else null
        // Example: token "api" with candidates ["apis"] in valid context gives ["api", "API",
        // "apis"].
        return (listOfNotNull(token.takeIf { it.isNotEmpty() }, alternate) + candidates)
            .filter { it.isNotEmpty() }.distinct()
    }

    private fun alternate(
        token: String, language: String?, before: String?, after: String?,
    ): String? {
        val primary = language?.substringBefore('-')
        val value = when (primary) {
            "en" -> if (token == "ai") "AI" else common[token]
            "fr" -> if (token == "ia") "IA" else common[token]
            else -> null
        } ?: return null
        // The char before the token must be whitespace, an opening bracket, or the start of the
        // text.
        if (before == null || after == null || !before.endsWith(token)) return null
        val leading = before.getOrNull(before.length - token.length - 1)
        if (leading != null && !leading.isWhitespace() && leading !in "([{") return null
        val trailing = after.firstOrNull()
        if (trailing != null && !trailing.isWhitespace() && trailing !in ".,!?;:)]}") return null
        // Text like "url.com" (a '.' followed by 'c') is rejected, while "url. " keeps "URL".
        if ((trailing == '.' || trailing == ':') && after.getOrNull(1)?.let { !it.isWhitespace() } == true) {
            return null
        }
        return value
    }
}
