package com.braberia.speedkeyboard.core.speech

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Converts PCM bursts into at most ten normalized level notifications per second.
 *
 * Normal speech uses a broad perceptual range (-60..0 dBFS) rather than treating the
 * theoretical maximum sample as the only full-scale signal. Level timestamps are clamped to
 * [VoiceCaptureLimits.MAX_MILLIS].
 */
class VoiceCaptureTelemetry(private val startedAtMillis: Long) {
    init {
        require(startedAtMillis >= 0)
    }

    private var sumSquares = 0.0
    private var sampleCount = 0L
    private var observedElapsedMillis = 0L
    private var emittedElapsedMillis = 0L

    val initialSample: Sample = Sample(0L, 0f)

    /** Accepts only samples that were actually read; callers must not pass whole read buffers. */
    fun sample(pcm: ShortArray, count: Int, nowMillis: Long): Sample? {
        require(count in 0..pcm.size)
        for (index in 0 until count) {
            // Dividing by 32,768 maps the sample range onto -1.0..just under 1.0, so each square
            // stays within 0..1.
            val normalized = pcm[index] / 32_768.0
            sumSquares += normalized * normalized
        }
        sampleCount += count.toLong()
        val elapsed = (nowMillis - startedAtMillis).coerceAtLeast(0L)
        observedElapsedMillis = maxOf(observedElapsedMillis, elapsed)
        // Elapsed time never moves backwards; calls under 100 ms after the last emission only
        // accumulate energy.
        if (observedElapsedMillis - emittedElapsedMillis < MIN_INTERVAL_MILLIS) return null

        emittedElapsedMillis = observedElapsedMillis
        val rms = if (sampleCount == 0L) 0.0 else sqrt(sumSquares / sampleCount)
        val level = if (rms <= 0.0) 0f else {
            // Maps -60..0 dBFS onto 0..1: an RMS of 0.1 is -20 dBFS, giving (-20 + 60) / 60 ≈
            // 0.67.
            val dbfs = 20.0 * log10(rms)
            ((dbfs - FLOOR_DBFS) / -FLOOR_DBFS).coerceIn(0.0, 1.0).toFloat()
        }
        // Each emitted level averages only the samples since the previous emission.
        sumSquares = 0.0
        sampleCount = 0L
        return Sample(
            elapsedMillis = observedElapsedMillis.coerceAtMost(VoiceCaptureLimits.MAX_MILLIS),
            normalizedLevel = level
        )
    }

    data class Sample(val elapsedMillis: Long, val normalizedLevel: Float)

    companion object {
        const val MIN_INTERVAL_MILLIS = 100L
        private const val FLOOR_DBFS = -60.0
    }
}
