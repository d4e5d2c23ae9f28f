package com.braberia.speedkeyboard.core.ai

/** Syntax check of a model id; Gemini ids go into the URL path, so they may hold no '/' or ':'. */
object AiModelId {
    private val PATH_SAFE = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,255}")
    private val GENERAL = Regex("[A-Za-z0-9][A-Za-z0-9._:/-]{0,255}")

    fun isValid(provider: AiProvider, id: String): Boolean =
        (if (provider == AiProvider.GEMINI) PATH_SAFE else GENERAL).matches(id) && !id.endsWith("/")
}
