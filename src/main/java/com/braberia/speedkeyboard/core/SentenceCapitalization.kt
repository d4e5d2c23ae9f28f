/*
 * Decides whether the next letter should be capitalized: field-type exclusions veto first, a host
 * request forces yes, otherwise the text before the cursor decides.
 */
package com.braberia.speedkeyboard.core

object SentenceCapitalization {
    fun shouldCapitalize(
        enabled: Boolean,
        ordinaryText: Boolean,
        sensitive: Boolean,
        email: Boolean,
        url: Boolean,
        code: Boolean,
        explicitLowercase: Boolean,
        before: String?,
        atDocumentStart: Boolean,
        hostRequestsCaps: Boolean
    ): Boolean {
        if (!enabled || !ordinaryText || sensitive || email || url || code || explicitLowercase) return false
        if (hostRequestsCaps) return true
        val text = before ?: return false
        if (text.isEmpty()) return atDocumentStart
        val withoutTrailingSpace = text.trimEnd()
        if (withoutTrailingSpace.endsWith('\n') || withoutTrailingSpace.endsWith('\r')) return true
        // Text made only of whitespace counts like empty text.
        if (withoutTrailingSpace.isEmpty()) return atDocumentStart
        // A space must follow the terminator, so "Hi." gives false while "Hi. " reaches the check
        // below and gives true.
        if (!text.last().isWhitespace()) return false
        val terminators = setOf('.', '!', '?', '。', '！', '？')
        return withoutTrailingSpace.trimEnd().lastOrNull() in terminators
    }
}
