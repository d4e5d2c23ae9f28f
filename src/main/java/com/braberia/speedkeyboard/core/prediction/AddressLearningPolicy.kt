/*
 * Decides from the text typed so far whether it looks like an email address, URL or host name, and
 * turns that test into the choices prediction makes: whether a typed delimiter is kept, how many
 * suggestions to show, whether the address lane is used, and whether address learning may run
 * under the session and field settings. The object keeps no state.
 */
package com.braberia.speedkeyboard.core.prediction

import com.braberia.speedkeyboard.core.SessionPolicy

object AddressLearningPolicy {
    fun isAddressText(before: String): Boolean {
        // Only the last run after a space, then a newline, then a tab is tested, so "see
        // foo.com/x" is judged by "foo.com/x", which the host pattern matches.
        val token = before.substringAfterLast(' ')
            .substringAfterLast('\n')
            .substringAfterLast('\t')
        return '@' in token ||
            token.startsWith("http:", true) ||
            token.startsWith("https:", true) ||
            token.startsWith("www.", true) ||
            Regex("""[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)+(?::|/|$)""")
                .containsMatchIn(token)
    }

    /**
     * The delimiter is appended as well, so "www" followed by "." counts as an address even though
     * "www" alone does not.
     */
    fun protectsDelimiter(before: String, delimiter: String): Boolean =
        isAddressText(before) || isAddressText(before + delimiter)

    fun suggestionLimit(prefix: String, addressField: Boolean): Int = when {
        addressField || isAddressText(prefix) -> 3
        prefix.length >= 3 -> 1
        else -> 0
    }

    fun useAddressLane(
        addressField: Boolean, hasSavedMacro: Boolean, prefix: String?, hasCandidates: Boolean,
    ): Boolean = if (addressField) true else {
        // A null prefix or one with no '@', '.', ':' or '/' keeps the address lane off outside
        // address fields.
        !hasSavedMacro && hasCandidates && prefix?.any { it == '@' || it == '.' || it == ':' || it == '/' } == true
    }

    fun allowed(
        learning: Boolean,
        addresses: Boolean,
        policy: SessionPolicy,
        hints: PredictionFieldHints,
        noPersonalized: Boolean,
    ): Boolean = learning && addresses && policy.learningAllowed && !policy.sensitive &&
        !noPersonalized && hints.ordinaryText && !hints.code && !hints.noSuggestions
}
