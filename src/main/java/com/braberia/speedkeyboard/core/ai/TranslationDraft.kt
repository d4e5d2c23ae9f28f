/*
 * Tracks one translation request and its result. begin() clears earlier state and returns a token;
 * accept and fail take effect only while that token is active, so replies to a request replaced by
 * invalidate() or a later begin() are ignored. editResult changes a finished result, and consume()
 * returns it once and clears it.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode

internal class TranslationDraft {
    var busy = false
        private set
    var result: String? = null
        private set
    var revision = 0L
        private set
    private var active: Long? = null

    fun invalidate() { revision++; active = null; busy = false; result = null }

    fun begin(): Long { invalidate(); busy = true; active = revision; return revision }

    fun accept(token: Long, text: String): Boolean =
        (busy && active == token && text.isNotBlank() && text.length <= 8_000).also { ok ->
            if (ok) { busy = false; active = null; result = text }
        }

    fun fail(token: Long): Boolean =
        (busy && active == token).also { ok ->
            if (ok) { busy = false; active = null; result = null }
        }

    fun editResult(text: String): Boolean {
        if (busy || result == null || text.length > 8_000 ||
            runCatching { requireValidUnicode(text) }.isFailure
        ) return false
        result = text
        return true
    }

    fun consume(): String? = result.also { invalidate() }

    override fun toString(): String = "TranslationDraft([redacted])"
}
