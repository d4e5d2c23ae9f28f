/*
 * Holds a non-negative revision plus separate text and voice routes; construction validates both
 * routes and rejects any model that lacks the capability for its route's use.
 */
package com.braberia.speedkeyboard.core.ai

data class AiRouting(
    val revision: Long = 0L,
    val text: AiRoute = AiRoute(),
    val voice: AiRoute = AiRoute(),
) {
    init {
        validate()
    }

    fun validate() {
        require(revision >= 0L) { "Negative routing revision" }
        text.validate()
        voice.validate()
        require(text.models.all { AiModelCapabilities.supports(it, AiModelUse.TEXT) }) { "Unsupported text model role" }
        require(voice.models.all { AiModelCapabilities.supports(it, AiModelUse.VOICE) }) { "Unsupported voice model role" }
    }

    /**
     * Any use other than TEXT gets the voice route.
     */
    fun route(use: AiModelUse): AiRoute = if (use == AiModelUse.TEXT) text else voice

    companion object {
        /**
         * A null choice, or one that doesn't support its use, is dropped rather than failing,
         * leaving that route with no models.
         */
        fun migrate(text: AiModelChoice? = null, voice: AiModelChoice? = null): AiRouting =
            AiRouting(
                text = AiRoute(listOfNotNull(text?.takeIf { AiModelCapabilities.supports(it, AiModelUse.TEXT) })),
                voice = AiRoute(listOfNotNull(voice?.takeIf { AiModelCapabilities.supports(it, AiModelUse.VOICE) })),
            )
    }
}
