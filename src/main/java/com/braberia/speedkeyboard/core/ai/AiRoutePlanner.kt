package com.braberia.speedkeyboard.core.ai

/** Chooses which models a request may try, in order. */
object AiRoutePlanner {
    fun candidates(
        route: AiRoute,
        requestedPrimary: AiModelChoice,
        use: AiModelUse = AiModelUse.TEXT,
    ): List<AiModelChoice> {
        route.validate()
        // An unsupported primary yields an empty plan, so nothing is tried.
        if (!AiModelCapabilities.supports(requestedPrimary, use)) return emptyList()
        // A primary that is not the route's first is tried alone, ignoring the route.
        if (route.models.firstOrNull() != requestedPrimary) return listOf(requestedPrimary)
        val selected = if (route.fallbackEnabled) route.models else route.models.take(1)
        // If any planned model lacks the capability, only the requested primary is used.
        return if (selected.all { AiModelCapabilities.supports(it, use) }) selected else listOf(requestedPrimary)
    }

    /**
     * Only these errors let the next model be tried; any other error ends the request.
     */
    fun canFallback(error: AiError): Boolean = error in setOf(
        AiError.MISSING_KEY,
        AiError.KEY_UNAVAILABLE,
        AiError.AUTHENTICATION,
        AiError.RATE_LIMIT,
        AiError.PROVIDER_FAILURE,
    )

    fun next(
        route: AiRoute,
        requestedPrimary: AiModelChoice,
        attempted: List<AiModelChoice>,
        error: AiError,
        use: AiModelUse = AiModelUse.TEXT,
    ): AiModelChoice? {
        if (!canFallback(error) || attempted.isEmpty()) return null
        val candidates = candidates(route, requestedPrimary, use)
        // Only continue while the attempts so far follow the plan in order.
        return if (attempted.size < candidates.size && attempted == candidates.take(attempted.size))
            // With candidates [A, B, C], attempted [A] gives B; [A, C] gives null.
            candidates[attempted.size] else null
    }
}
