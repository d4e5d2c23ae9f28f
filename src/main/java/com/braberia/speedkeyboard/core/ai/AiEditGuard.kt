/*
 * Guards one AI rewrite of a selected span. capture stores the field state, and prepareRequest
 * issues a numbered request while the field is unchanged. beginApply turns a result into a
 * replacement of the captured range, and completeApply ends that step. All state is changed under
 * the object lock. A successful apply or invalidate consumes the guard.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.validUnicode
import kotlin.math.max
import kotlin.math.min

class AiEditGuard private constructor(private var original: AiFieldSnapshot?) {
    private var request = 0L
    private var requestPrepared = false
    private var applying = false
    private var consumed = false

    val sourcePreview: String? get() = synchronized(this) { original?.selectedText }

    @Synchronized
    fun prepareRequest(editedSource: String, current: AiFieldSnapshot?, policy: AiApplyPolicy): AiPreparedRequest? {
        if (!matches(current, policy) || applying || consumed || editedSource.isBlank() ||
            editedSource.length > 8_192 || !validUnicode(editedSource)
        ) return null
        requestPrepared = true
        return AiPreparedRequest(++request, editedSource)
    }

    // Revalidation and plan creation share one critical section.
    @Synchronized
    fun beginApply(token: Long, current: AiFieldSnapshot?, policy: AiApplyPolicy, result: String): AiReplacementPlan? {
        // Only the latest prepared token passes, and the field must still equal the captured
        // snapshot.
        if (!requestPrepared || token != request || applying || consumed || matches(current, policy) == false ||
            result.isBlank() || result.length > 32_768 || !validUnicode(result)
        ) return null
        val field = original ?: return null
        applying = true
        // Orders the range for backward selections; start 9 and end 3 give 3 to 9.
        return AiReplacementPlan(min(field.selectionStart, field.selectionEnd),
            max(field.selectionStart, field.selectionEnd), result)
    }

    @Synchronized
    fun completeApply(token: Long, success: Boolean) {
        if (token != request || !applying) return
        applying = false
        // After a failure the request stays prepared, so beginApply may retry with the same token.
        if (success) { consumed = true; clearLocked() }
    }

    @Synchronized
    fun invalidate() {
        clearLocked()
        applying = false
        consumed = true
        // Makes every token already handed out mismatch.
        request++
    }

    private fun matches(current: AiFieldSnapshot?, policy: AiApplyPolicy): Boolean =
        policy.allowed && current != null && current.valid() && current == original

    private fun clearLocked() {
        original = null
        requestPrepared = false
    }

    companion object {
        fun capture(snapshot: AiFieldSnapshot?, policy: AiApplyPolicy): AiEditGuard? =
            if (policy.allowed && snapshot != null && snapshot.valid()) AiEditGuard(snapshot) else null
    }
}
