/*
 * Maps a demonstration progress value to the scale and alpha of a touch contact and its ripple.
 * The contact stays hidden, then fades in while shrinking from 1.4 to 1, holds, and then fades as
 * the ripple grows to 3. With reduced motion, a single still frame is returned.
 */
package com.braberia.speedkeyboard.core.training

/** Animation frames of a finger touch and its tap ripple for the guided course. */
object TapDemonstration {
    data class Frame(
        val contactScale: Float,
        val contactAlpha: Float,
        val rippleScale: Float,
        val rippleAlpha: Float,
    )

    fun frame(progress: Float, reduceMotion: Boolean = false): Frame {
        if (reduceMotion) return Frame(1f, 1f, 1.6f, 0.65f)
        /**
         * NaN or infinite progress is treated as 0, and out-of-range values are clamped.
         */
        val p = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
        return when {
            p < 0.15f -> Frame(1.4f, 0f, 1f, 0f)
            p < 0.35f -> {
                val local = (p - 0.15f) / 0.2f
                Frame(1.4f - 0.4f * local, local, 1f, 0f)
            }
            p < 0.55f -> Frame(1f, 1f, 1f, 0f)
            p < 0.9f -> {
                val local = (p - 0.55f) / 0.35f
                // At p = 0.725, local = 0.5, which gives contact scale 1.175, both alphas 0.5 and
                // ripple scale 2.
                Frame(1f + 0.35f * local, 1f - local, 1f + 2f * local, 1f - local)
            }
            else -> Frame(1f, 0f, 3f, 0f)
        }
    }
}
