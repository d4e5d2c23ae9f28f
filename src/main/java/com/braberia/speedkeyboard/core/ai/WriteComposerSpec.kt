package com.braberia.speedkeyboard.core.ai

/** Canonical Write-pane mode-strip proportions, independent from Android rendering. */
object WriteComposerSpec {
    const val CONTROL_HEIGHT_DP = 48
    const val SEND_WIDTH_DP = 48
    const val MODE_GAP_DP = 4

    data class ChipGeometry(
        val hit: Int,
        val top: Int,
        val bottom: Int,
    )

    /**
     * Rounds (lineHeight + padding) * 5 / 3 to the nearest integer. For example, lineHeight 20 and
     * padding 4 give 40, so a minHit of 48 wins.
     */
    fun modeChipGeometry(minHit: Int, lineHeight: Int, padding: Int): ChipGeometry {
        val hit = maxOf(minHit, ((lineHeight + padding) * 5 + 2) / 3)
        /**
         * The inset is what is left after the chip takes about 3/5 of hit. For hit 48 the chip is
         * 29, so the inset is 19.
         */
        val inset = hit - (hit * 3 + 2) / 5
        val top = inset / 2
        /**
         * An odd inset puts the extra unit at the bottom: 19 splits into top 9 and bottom 10.
         */
        return ChipGeometry(hit = hit, top = top, bottom = inset - top)
    }

    /** Private Write's draft action is shown with the Send icon. */
    fun usesSendIcon(privateWriting: Boolean, current: AiAction): Boolean =
        privateWriting && current == AiAction.DRAFT
}
