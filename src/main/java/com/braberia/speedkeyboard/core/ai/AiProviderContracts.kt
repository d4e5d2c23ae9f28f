/*
 * Turns a validated AiRequest into a per-provider AiHttpPlan, then turns the provider's JSON reply
 * back into checked plain text. build validates first. It then builds one shared conversation list
 * and reshapes it into each provider's body layout before serializing it with AiJson. parse limits
 * the reply size and reads the provider's stop or status field, mapping known reasons to AiError
 * through AiProtocolException. It then joins the text pieces and checks the result.
 * MAX_OUTPUT_CHARS is also used by AiReplyDrafts for each draft.
 */
package com.braberia.speedkeyboard.core.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode

/** Provider-specific wire format. */
object AiProviderContracts {
    /**
     * Upper bound, in UTF-16 chars, on the final trimmed text that parse returns.
     */
    const val MAX_OUTPUT_CHARS = 8_000
    /**
     * Upper bound on the raw reply in UTF-8 bytes (262,144), checked before any JSON parsing.
     */
    const val MAX_RESPONSE_BYTES = 256 * 1024

    fun build(request: AiRequest): AiHttpPlan {
        // Validation runs first, so an invalid request throws before any prompt or body is built.
        request.validate()
        val instructionText = AiWritingPrompts.instruction(request)
        // Voice transcript requests get twice the token budget of every other origin: 4,096
        // against 2,048.
        val maxOutputTokens =
            if (request.origin == AiRequestOrigin.VOICE_TRANSCRIPT) 4_096 else 2_048
        // Chat history comes before write history, and the current text is always appended last as
        // a user turn, so the list is never empty. Roles use the lowercased enum name.
        val conversation = (request.chatHistory + request.writeHistory).map { message ->
            mapOf(
                "role" to message.role.name.lowercase(),
                "content" to message.text,
            )
        } + mapOf(
            "role" to "user",
            "content" to request.text,
        )
        // Shared JSON headers; no credential header is added here.
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
        )
        // Each branch yields URL, headers and body, which are destructured from the Triple.
        val (url, nativeHeaders, body) = when (request.provider) {
            AiProvider.GROQ -> {
                // Only these two exact model ids get include_reasoning=false; for any other model
                // the map is empty and adding it changes nothing.
                val reasoningControls =
                    if (
                        request.model == "openai/gpt-oss-20b" ||
                        request.model == "openai/gpt-oss-120b"
                    ) {
                        mapOf("include_reasoning" to false)
                    } else {
                        emptyMap()
                    }
                // The instruction is sent as a leading system message, ahead of the shared
                // conversation.
                Triple(
                    "https://api.groq.com/openai/v1/chat/completions",
                    headers,
                    mapOf(
                        "model" to request.model,
                        "messages" to listOf(
                            mapOf("role" to "system", "content" to instructionText),
                        ) + conversation,
                        "max_completion_tokens" to maxOutputTokens,
                        "n" to 1,
                        "stream" to false,
                    ) + reasoningControls,
                )
            }

            // input is the full conversation only for CHAT or when write history exists. Otherwise
            // it is the bare request text, so chat history alone is not sent for other actions.
            AiProvider.OPENAI -> Triple(
                "https://api.openai.com/v1/responses",
                headers,
                mapOf(
                    "model" to request.model,
                    "instructions" to instructionText,
                    "input" to
                        if (
                            request.action == AiAction.CHAT ||
                            request.writeHistory.isNotEmpty()
                        ) {
                            conversation
                        } else {
                            request.text
                        },
                    "max_output_tokens" to maxOutputTokens,
                    "store" to false,
                    "stream" to false,
                ),
            )

            // Adds a version header to the JSON headers; the instruction goes in the top-level
            // system field rather than in the message list.
            AiProvider.CLAUDE -> Triple(
                "https://api.anthropic.com/v1/messages",
                headers + mapOf("anthropic-version" to "2026-10-21"),
                mapOf(
                    "model" to request.model,
                    "system" to instructionText,
                    "messages" to conversation,
                    "max_tokens" to maxOutputTokens,
                    "stream" to false,
                ),
            )

            // The model id is placed in the URL path rather than the body. In contents,
            // "assistant" becomes "model" and any other role becomes "user".
            AiProvider.GEMINI -> Triple(
                "https://generativelanguage.googleapis.com/v1beta/models/" +
                    "${request.model}:generateContent",
                headers,
                mapOf(
                    "systemInstruction" to mapOf(
                        "parts" to listOf(mapOf("text" to instructionText)),
                    ),
                    "contents" to conversation.map { message ->
                        mapOf(
                            "role" to if (message["role"] == "assistant") "model" else "user",
                            "parts" to listOf(mapOf("text" to message["content"])),
                        )
                    },
                    "generationConfig" to mapOf(
                        "maxOutputTokens" to maxOutputTokens,
                        "candidateCount" to 1,
                    ),
                    "store" to false,
                ),
            )
        }

        // The body is serialized once here; the provider is kept so the reply can be parsed with
        // the same branch.
        return AiHttpPlan(url, nativeHeaders, AiJson.write(body), request.provider)
    }

    /**
     * 401 and 403 map to AUTHENTICATION, 429 to RATE_LIMIT, and any other status to
     * PROVIDER_FAILURE.
     */
    fun errorForStatus(status: Int): AiError = when (status) {
        401, 403 -> AiError.AUTHENTICATION
        429 -> AiError.RATE_LIMIT
        else -> AiError.PROVIDER_FAILURE
    }

    @Throws(AiProtocolException::class)
    fun parse(provider: AiProvider, json: String): String {
        // This counts bytes, not chars, so a 200,000-char reply made of 2-byte characters (400,000
        // bytes) is rejected.
        if (json.toByteArray(Charsets.UTF_8).size > MAX_RESPONSE_BYTES) {
            throw AiProtocolException(AiError.INVALID_RESPONSE)
        }
        // A parse error and a non-object root both become INVALID_RESPONSE, and the underlying
        // exception is discarded.
        val root = runCatching {
            AiJson.parse(json) as? Map<*, *> ?: error("Invalid root")
        }.getOrElse { throw AiProtocolException(AiError.INVALID_RESPONSE) }

        // Lenient helpers: a missing or wrongly typed value becomes an empty map or list, so later
        // lookups yield null instead of throwing.
        fun objectAt(value: Any?): Map<*, *> = value as? Map<*, *> ?: emptyMap<Any?, Any?>()
        fun arrayAt(value: Any?): List<*> = value as? List<*> ?: emptyList<Any?>()

        // Each branch returns a list of text pieces. After the when, the pieces are joined with
        // newlines and only the outer ends are trimmed, e.g. ["Hi ", "there "] becomes "Hi
        // \nthere".
        val text = when (provider) {
            AiProvider.GROQ -> {
                val choices = arrayAt(root["choices"])
                // Exactly one choice is required; zero or several is INVALID_RESPONSE.
                if (choices.size != 1) {
                    throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                val choice = objectAt(choices.single())
                val message = objectAt(choice["message"])
                // Only "stop" continues. A missing or unknown finish reason is INVALID_RESPONSE.
                when (choice["finish_reason"]) {
                    "stop" -> {}

                    "length" -> throw AiProtocolException(AiError.INCOMPLETE)
                    "content_filter" -> throw AiProtocolException(AiError.REFUSED)
                    else -> throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                // A non-null refusal rejects the reply even though finish_reason was "stop".
                if (message["refusal"] != null) {
                    throw AiProtocolException(AiError.REFUSED)
                }
                // The reply must be a plain assistant message; any tool or function call makes it
                // invalid.
                if (
                    message["role"] != "assistant" ||
                    message["tool_calls"] != null ||
                    message["function_call"] != null
                ) {
                    throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                // Content must be a string; null content throws here rather than giving empty
                // text.
                listOf(
                    message["content"] as? String
                        ?: throw AiProtocolException(AiError.INVALID_RESPONSE),
                )
            }

            AiProvider.OPENAI -> {
                // Only "completed" proceeds; a missing status is INVALID_RESPONSE.
                when (root["status"]) {
                    "completed" -> {}
                    "incomplete", "in_progress", "queued" ->
                        throw AiProtocolException(AiError.INCOMPLETE)
                    "failed", "cancelled" ->
                        throw AiProtocolException(AiError.PROVIDER_FAILURE)
                    else -> throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                // Only output items typed "message" are read, and their content parts are
                // flattened across all such messages.
                val content = arrayAt(root["output"])
                    .filter { objectAt(it)["type"] == "message" }
                    .flatMap { arrayAt(objectAt(it)["content"]) }
                // A refusal part anywhere rejects the whole reply, even if output_text parts are
                // also present.
                if (content.any { objectAt(it)["type"] == "refusal" }) {
                    throw AiProtocolException(AiError.REFUSED)
                }
                // Parts whose text is not a string are dropped silently.
                content
                    .filter { objectAt(it)["type"] == "output_text" }
                    .mapNotNull { objectAt(it)["text"] as? String }
            }

            AiProvider.CLAUDE -> {
                // A missing or unlisted stop_reason is INVALID_RESPONSE.
                when (root["stop_reason"]) {
                    "end_turn", "stop_sequence" -> Unit
                    "max_tokens", "pause_turn" -> throw AiProtocolException(AiError.INCOMPLETE)
                    "refusal" -> throw AiProtocolException(AiError.REFUSED)
                    else -> throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                // Only text blocks are kept; other block types are ignored.
                arrayAt(root["content"]).map { objectAt(it) }
                    .filter { it["type"] == "text" }
                    .mapNotNull { it["text"] as? String }
            }

            AiProvider.GEMINI -> {
                // A prompt-level block is checked before any candidate is read.
                if (objectAt(root["promptFeedback"])["blockReason"] != null) {
                    throw AiProtocolException(AiError.REFUSED)
                }
                // Only the first candidate is read. With no candidates, the empty map's null
                // finishReason falls to INVALID_RESPONSE.
                val candidate = objectAt(arrayAt(root["candidates"]).firstOrNull())
                when (candidate["finishReason"]) {
                    "STOP" -> Unit
                    "MAX_TOKENS" -> throw AiProtocolException(AiError.INCOMPLETE)
                    "SAFETY", "RECITATION", "BLOCKLIST", "PROHIBITED_CONTENT", "SPII" ->
                        throw AiProtocolException(AiError.REFUSED)
                    else -> throw AiProtocolException(AiError.INVALID_RESPONSE)
                }
                // Parts flagged thought=true are excluded; a part without the flag counts as
                // normal text.
                arrayAt(objectAt(candidate["content"])["parts"])
                    .map(::objectAt)
                    .filter { it["thought"] != true }
                    .mapNotNull { it["text"] as? String }
            }
        }.joinToString("\n").trim()
        // Whitespace-only output becomes empty after trimming and is rejected.
        if (text.isEmpty()) {
            throw AiProtocolException(AiError.INVALID_RESPONSE)
        }
        // Length is checked after trimming, so surrounding whitespace does not count against the
        // limit.
        if (text.length > MAX_OUTPUT_CHARS) {
            throw AiProtocolException(AiError.OUTPUT_TOO_LONG)
        }
        // Any failure from requireValidUnicode is reported as INVALID_RESPONSE.
        runCatching { text.requireValidUnicode() }
            .getOrElse { throw AiProtocolException(AiError.INVALID_RESPONSE) }
        return text
    }
}
