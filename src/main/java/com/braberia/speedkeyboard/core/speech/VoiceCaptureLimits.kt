package com.braberia.speedkeyboard.core.speech

/** Five-minute voice capture limit and related constants. */
object VoiceCaptureLimits {
    const val MAX_SECONDS: Int = 300
    /**
     * 300 s × 1,000 = 300,000 ms.
     */
    const val MAX_MILLIS: Long = MAX_SECONDS * 1_000L

    /** Legacy capture limit in seconds. */
    const val LEGACY_SECONDS: Int = 60

    /** One second at 16 kHz mono PCM16. */
    const val RECORDER_BUFFER_BYTES: Int = 16_000 * Short.SIZE_BYTES

    /**
     * True at exactly the limit, for example start 0 and now 300,000.
     */
    fun reached(startedAtMillis: Long, nowMillis: Long): Boolean =
        nowMillis - startedAtMillis >= MAX_MILLIS
}
