/*
 * Builds the model-listing URL for each provider and turns one page of its JSON reply into an
 * AiModelPage of selectable models plus the next page token. Only CLAUDE and GEMINI take a page
 * token: the caller passes the token returned by parse back into url to fetch the following page.
 * Rows are filtered per provider, so a page may hold fewer models than rows. Every failure inside
 * parse, including a failed require, becomes AiProtocolException with INVALID_RESPONSE.
 */
package com.braberia.speedkeyboard.core.ai

import java.net.URLEncoder

object AiModelContracts {
    const val MAX_BYTES = 256 * 1024
    const val MAX_MODELS = 1000
    const val MAX_PAGES = 5

    fun url(provider: AiProvider, pageToken: String? = null): String {
        // A token must be 1 to 2048 characters, and it is URL-encoded before it goes into the
        // query string.
        require(pageToken == null || pageToken.length in 1..2048)
        val token = pageToken?.let { URLEncoder.encode(it, "UTF-8") }
        return when (provider) {
            AiProvider.GROQ -> {
                // GROQ and OPENAI have no paging here, so passing any token fails the require.
                require(pageToken == null)
                "https://api.groq.com/openai/v1/models"
            }
            AiProvider.OPENAI -> {
                require(pageToken == null)
                "https://api.openai.com/v1/models"
            }
            AiProvider.CLAUDE -> "https://api.anthropic.com/v1/models?limit=100" +
                (token?.let { "&after_id=$it" }.orEmpty())
            AiProvider.GEMINI -> "https://generativelanguage.googleapis.com/v1beta/models?pageSize=100" +
                (token?.let { "&pageToken=$it" }.orEmpty())
        }
    }

    fun parse(provider: AiProvider, json: String): AiModelPage {
        // Any malformed or out-of-contract response is reported as INVALID_RESPONSE.
        try {
            val root = AiJson.parse(json) as? Map<*, *> ?: error("object")
            val field = if (provider == AiProvider.GEMINI) "models" else "data"
            // A GEMINI reply with no models key counts as an empty page, while a field that is
            // present but not a list, or a missing data field for the other providers, is invalid.
            val rows = root[field] as? List<*> ?: if (provider == AiProvider.GEMINI && !root.containsKey(field)) emptyList<Any>()
            else throw AiProtocolException(AiError.INVALID_RESPONSE)
            // More than MAX_MODELS rows fails the require and becomes INVALID_RESPONSE.
            require(rows.size <= MAX_MODELS)
            val models = rows.mapNotNull { value ->
                val row = value as? Map<*, *> ?: throw AiProtocolException(AiError.INVALID_RESPONSE)
                val rawId = row[if (provider == AiProvider.GEMINI) "name" else "id"] as? String
                    ?: throw AiProtocolException(AiError.INVALID_RESPONSE)
                val id = if (provider == AiProvider.GEMINI) {
                    // A Gemini name must start with models/, and the prefix is stripped to get the
                    // id.
                    require(rawId.startsWith("models/"))
                    rawId.removePrefix("models/")
                } else rawId
                // Ids that fail validation or map to no use are dropped quietly, unlike malformed
                // rows, which fail the whole page.
                if (!AiModelId.isValid(provider, id) || AiModelCapabilities.uses(provider, id).isEmpty()) {
                    null
                } else {
                    // GROQ keeps a model only when active is exactly true and the id is either a
                    // listed text model or has VOICE use.
                    if (provider == AiProvider.GROQ &&
                        (id !in GROQ_TEXT_MODELS && AiModelUse.VOICE !in AiModelCapabilities.uses(provider, id) ||
                            row["active"] != true)
                    ) return@mapNotNull null
                    if (provider == AiProvider.GEMINI &&
                        (row["supportedGenerationMethods"] as? List<*>)
                            ?.contains("generateContent") != true
                    ) return@mapNotNull null
                    if (provider == AiProvider.CLAUDE && row["lifecycle"] == "retired") return@mapNotNull null
                    val name = row[if (provider == AiProvider.CLAUDE) "display_name" else "displayName"] as? String
                    // A label longer than 160 characters or containing control characters falls
                    // back to the id.
                    val label = name?.takeIf { it.length <= 160 && it.none(Char::isISOControl) } ?: id
                    AiModelOption(id, label)
                }
            }.distinctBy(AiModelOption::id)
            val next = when (provider) {
                AiProvider.GROQ, AiProvider.OPENAI -> null
                // If has_more is true but last_id is missing, the reply is invalid.
                AiProvider.CLAUDE -> if (root["has_more"] == true) {
                    root["last_id"] as? String ?: throw AiProtocolException(AiError.INVALID_RESPONSE)
                } else null
                // An empty Gemini nextPageToken means there is no further page.
                AiProvider.GEMINI -> (root["nextPageToken"] as? String)?.takeIf(String::isNotEmpty)
            }
            require(next == null || next.length in 1..2048)
            return AiModelPage(models, next)
        } catch (e: Exception) {
            throw AiProtocolException(AiError.INVALID_RESPONSE)
        }
    }

    val GROQ_TEXT_MODELS = setOf(
        "llama-3.1-8b-instant",
        "llama-3.3-70b-versatile",
        "openai/gpt-oss-20b",
        "openai/gpt-oss-120b",
    )
}
