/*
 * Follows a chain of single-character insertions to decide whether the address prefix before the
 * cursor was typed wholly by the user. `expected` holds the context the next keystroke must start
 * from. `owned` holds the text gathered so far, where null means not trusted. A delimiter or
 * finish parses the gathered text with LearnedAddresses.parse and returns its value. Any broken
 * chain clears both fields.
 */
package com.braberia.speedkeyboard.core.prediction

class TypedAddressProvenance(private val beforeLimit: Int = 128) {
    init {
        require(beforeLimit in 121..256)
    }

    private var expected: CorrectionContext? = null
    private var owned: String? = null

    fun clear() {
        expected = null
        owned = null
    }

    fun typed(
        before: CorrectionContext?,
        after: CorrectionContext?,
        output: String,
    ): String? {
        // The edit must be a pure insertion at the cursor. Example: before.before "ab" at
        // selection 2 plus output "c" must give after.before "abc" at selection 3, with the same
        // generation, profile and following text.
        if (
            before == null || after == null ||
            before.editorGeneration != after.editorGeneration ||
            before.profileId != after.profileId ||
            after.selection.toLong() != before.selection.toLong() + output.length ||
            after.after != before.after ||
            after.before != (before.before + output).takeLast(beforeLimit)
        ) {
            clear()
            return null
        }
        if (output.length != 1) {
            clear()
            return null
        }
        // A break in the chain restarts ownership, from an empty string, only when
        // LearnedAddresses.prefix reports an empty prefix.
        if (before != expected) {
            clear()
            if (LearnedAddresses.prefix(before) == "") owned = ""
        }
        // A value is returned only if the gathered text is non-empty and still equals the current
        // prefix. Either way, the next address starts fresh.
        if (output in listOf(" ", "\t", "\n", ",", ";")) {
            val accepted = owned
            val value = if (
                accepted != null &&
                accepted.isNotEmpty() &&
                LearnedAddresses.prefix(before) == accepted
            ) {
                LearnedAddresses.parse(accepted)?.value
            } else {
                null
            }
            expected = after
            owned = ""
            return value
        }
        expected = after
        // Only printable ASCII extends the text. Beyond 120 characters, or on any mismatch with
        // the prefix, ownership is lost until the next restart.
        owned = if (output[0] in '!'..'~') {
            val previous = owned
            (
                previous?.plus(output)?.takeIf {
                    it.length <= 120 &&
                        LearnedAddresses.prefix(after) == it
                }
                )
        } else {
            null
        }
        return null
    }

    /**
     * Succeeds only if the context is unchanged since the last keystroke. State is cleared whether
     * or not it succeeds.
     */
    fun finish(context: CorrectionContext?): String? {
        val value = owned
            ?.takeIf { context != null && context == expected && LearnedAddresses.prefix(context) == it }
        clear()
        return value?.let { LearnedAddresses.parse(it)?.value }
    }
}
