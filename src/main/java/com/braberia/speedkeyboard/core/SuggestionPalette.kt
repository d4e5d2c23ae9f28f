/*
 * Computes sRGB relative luminance of packed colors, picks white or black as the higher-contrast
 * background, and gives the contrast ratio of two colors.
 */
package com.braberia.speedkeyboard.core

object SuggestionPalette {
    private fun luminanceChannel(color: Int, shift: Int): Double {
        // Takes one 8-bit channel and linearizes it with the sRGB transfer curve.
        val value = (color ushr shift and 0xFF) / 255.0
        return if (value <= 0.04045) value / 12.92 else Math.pow((value + 0.055) / 1.055, 2.4)
    }

    fun luminance(color: Int): Double = 0.2126 * luminanceChannel(color, 16) +
        0.7152 * luminanceChannel(color, 8) +
        0.0722 * luminanceChannel(color, 0)

    fun background(foreground: Int): Int {
        val luminance = luminance(foreground)
        // Ratios against black (luminance 0) and white (1); luminance 0.2 gives 5.0 against 4.2,
        // so black wins, as it also does on a tie.
        val contrastDark = (luminance + 0.05) / 0.05
        val contrastLight = 1.05 / (luminance + 0.05)
        return if (contrastLight > contrastDark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
    }

    fun contrast(foreground: Int, background: Int): Double {
        val light = maxOf(luminance(foreground), luminance(background))
        val dark = minOf(luminance(foreground), luminance(background))
        return (light + 0.05) / (dark + 0.05)
    }
}
