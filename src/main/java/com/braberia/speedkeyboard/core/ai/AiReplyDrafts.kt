/*
 * Reads model output as a JSON array of exactly three non-blank string drafts. Any failing element
 * rejects the whole reply with AiProtocolException.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode

object AiReplyDrafts {
    @Throws(AiProtocolException::class)
    fun parse(text: String): List<String> {
        // The whole text is length-checked before parsing, giving OUTPUT_TOO_LONG rather than
        // INVALID_RESPONSE.
        if (text.length > AiProviderContracts.MAX_OUTPUT_CHARS) {
            throw AiProtocolException(AiError.OUTPUT_TOO_LONG)
        }
        // A parse error and a non-array root both yield null.
        val array = runCatching { AiJson.parse(text) as? List<*> }.getOrNull()
        if (array == null || array.size != 3) throw AiProtocolException(AiError.INVALID_RESPONSE)
        // The first bad element throws, so a partial list is never returned.
        return array.map { value ->
            val draft = value as? String
                ?: throw AiProtocolException(AiError.INVALID_RESPONSE)
            if (
                draft.isBlank() ||
                draft.length > AiProviderContracts.MAX_OUTPUT_CHARS ||
                runCatching { draft.requireValidUnicode() }.isFailure
            ) {
                throw AiProtocolException(AiError.INVALID_RESPONSE)
            }
            draft
        }
    }
}
