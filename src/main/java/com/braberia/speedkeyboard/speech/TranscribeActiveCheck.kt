/*
 * Packs the six captured values into a no-argument function. Each call re-runs
 * VoiceAudioClient.transcribeInternalCheckActive with those same values, so the check is repeated
 * each time rather than cached.
 */
package com.braberia.speedkeyboard.speech

import java.util.concurrent.atomic.AtomicBoolean

internal class TranscribeActiveCheck(
    private val id: Long,
    private val client: VoiceAudioClient,
    private val timedOut: AtomicBoolean,
    private val expires: Long,
    private val session: Long,
    private val routeStillAuthorized: () -> Boolean,
) : () -> Unit {
    override fun invoke() =
        VoiceAudioClient.transcribeInternalCheckActive(
            id,
            client,
            timedOut,
            expires,
            session,
            routeStillAuthorized,
        )
}
