/*
 * Turns an Appearance's palette id, theme and contrast flags into concrete hex colours, plus a
 * short label for display. summary() names the palette and mode. resolve() picks one case: custom
 * colours are returned as they are, high contrast forces a fixed black, white and yellow set, and
 * the untouched default palette changes only a few fields. An applied default palette restores the
 * Appearance() defaults or a fixed dark set. Any other palette derives its colours through mix().
 */
package com.braberia.speedkeyboard.core.config

object AppearanceThemes {
    data class Palette(val id: String, val name: String, val background: String, val key: String, val ink: String)

    val palettes = listOf(
        Palette("default", "Default", "#E8EDF6", "#FFFFFF", "#003278"),
        Palette("ocean", "Ocean", "#DCEFFA", "#F6FCFF", "#164D70"),
        Palette("forest", "Forest", "#DFEFE7", "#F7FCF9", "#215F48"),
        Palette("violet", "Violet", "#EDE6F9", "#FCFAFF", "#61418C"),
        Palette("rose", "Rose", "#FAE5ED", "#FFF9FB", "#873A58"),
        Palette("sand", "Sand", "#F1E8D9", "#FFFCF5", "#70532B"),
        Palette("graphite", "Graphite", "#E5E7EB", "#FFFFFF", "#303946")
    )

    /**
     * Throws for an unknown id; AppearanceThemeDraft.selectPalette calls it only for this check.
     */
    fun palette(id: String) = palettes.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown theme palette")
    /**
     * HIGH_CONTRAST and any other non-system, non-dark theme collapse to LIGHT here.
     */
    fun mode(a: Appearance) = when (a.theme) { Theme.SYSTEM -> Theme.SYSTEM; Theme.DARK -> Theme.DARK; else -> Theme.LIGHT }
    fun modeName(a: Appearance) = when (mode(a)) { Theme.SYSTEM -> "Follow device"; Theme.DARK -> "Dark"; else -> "Light" }
    /**
     * HIGH_CONTRAST never counts as dark, even when systemDark is true.
     */
    fun isDark(a: Appearance, systemDark: Boolean) = a.theme == Theme.DARK || (a.theme == Theme.SYSTEM && systemDark)
    fun highContrast(a: Appearance) = a.highContrast || a.theme == Theme.HIGH_CONTRAST

    fun summary(a: Appearance): String = buildString {
        append(if (a.customColors) "Custom colours" else palette(a.palette).name)
        append(" · ").append(modeName(a))
        if (highContrast(a)) append(" · High contrast")
    }

    /** Resolves all runtime colours; custom channel colours remain untouched. */
    fun resolve(a: Appearance, systemDark: Boolean): Appearance {
        // Custom colours return early, so the high-contrast flags are ignored for them.
        if (a.customColors) return a
        // A high-contrast theme on the untouched default palette only darkens the background (below)
        if (a.highContrast || (a.theme == Theme.HIGH_CONTRAST && (a.palette != "default" || a.paletteApplied))) return a.copy(
            background = "#000000", key = "#FFFFFF", label = "#000000", accent = "#FFFF00", border = "#FFFFFF",
            secondary = "#000000", symbol = "#000000", modifier = "#000000", suggestion = "#000000", trace = "#FFFF00"
        )
        // An untouched default palette keeps the stored accent and border colours; it only
        // recolours the background, or the key and label too in dark mode.
        if (a.palette == "default" && !a.paletteApplied) {
            return if (isDark(a, systemDark)) a.copy(background = "#161920", key = "#30343E", label = "#FFFFFF")
            else if (a.theme == Theme.HIGH_CONTRAST) a.copy(background = "#000000")
            else a
        }
        val p = palette(a.palette)
        if (a.palette == "default") {
            val d = Appearance()
            return if (isDark(a, systemDark)) a.copy(background = "#161920", key = "#30343E", label = "#FFFFFF",
                accent = d.accent, border = "#70809A", secondary = "#E8EDF6", symbol = "#E8EDF6",
                modifier = "#FFFFFF", suggestion = "#E8EDF6", trace = d.trace)
            else a.copy(background = d.background, key = d.key, label = d.label, accent = d.accent,
                border = d.border, secondary = d.secondary, symbol = d.symbol, modifier = d.modifier,
                suggestion = d.suggestion, trace = d.trace)
        }
        // In dark mode the palette ink is mixed towards black for the background and towards white
        // for the border, and the light background colour becomes the accent.
        return if (isDark(a, systemDark)) {
            val bg = mix(p.ink, "#000000", 0.64); val key = mix(p.ink, "#30343E", 0.68)
            a.copy(background = bg, key = key, label = "#FFFFFF", accent = p.background, border = mix(p.ink, "#FFFFFF", 0.34),
                secondary = p.background, symbol = p.key, modifier = p.background, suggestion = p.background, trace = p.background)
        } else a.copy(background = p.background, key = p.key, label = p.ink, accent = mix(p.background, p.ink, 0.28),
            border = mix(p.background, p.ink, 0.18), secondary = p.ink, symbol = p.ink, modifier = p.ink, suggestion = p.ink, trace = p.ink)
    }

    /**
     * Blends each 8-bit RGB channel as a·(1−f)+b·f and cuts off the fraction with toInt(). For
     * example, mix("#FFFFFF", "#000000", 0.5) gives 127 = 7F per channel, so "#7F7F7F". Inputs
     * must be hex numbers with an optional '#', or toInt(16) throws.
     */
    private fun mix(a: String, b: String, f: Double): String {
        val aa = a.removePrefix("#").toInt(16)
        val bb = b.removePrefix("#").toInt(16)

        return "#" + listOf(16, 8, 0).joinToString("") { shift ->
            ((((aa shr shift) and 255) * (1 - f)) + (((bb shr shift) and 255) * f)).toInt()
                .toString(16).padStart(2, '0')
        }.uppercase()
    }
}
