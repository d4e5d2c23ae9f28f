package com.braberia.speedkeyboard.core.config

/** Local keyboard appearance. Colours are #RRGGBB; sizes are bounded numerics. */
data class Appearance(
    val theme: Theme = Theme.BRABERIA,
    val background: String = "#E8EDF6",   // keyboard background (light grey-blue)
    val key: String = "#FFFFFF",          // key fill (white)
    val label: String = "#003278",        // main letters
    val accent: String = "#FFCC00",       // accent
    val textSizeSp: Int = 27,             // main letters
    val legendSizeSp: Int = 10,           // symbol + modifier labels
    val radiusDp: Int = 8,                // corner radius
    val gapDp: Int = 2,                   // horizontal gap
    val showSymbols: Boolean = true,      // corner symbols
    val leftHanded: Boolean = false,      // left-handed key layout
    // advanced colour overrides
    val border: String = "#CCD5E5",
    val secondary: String = "#003278",
    val symbol: String = "#425670",
    val modifier: String = "#0044AA",
    val suggestion: String = "#0044AA",    // suggestion-bar accent, separate from accent
    val trace: String = "#FFCC00",         // swipe-trail colour
    val traceWidthDp: Int = 8,             // typing-trail thickness
    val traceOpacity: Int = 60,            // typing-trail opacity 0..100
    val labelOpacity: Int = 100,           // letter/symbol label opacity 0..100
    val backgroundOpacity: Int = 100,      // keyboard-background opacity 0..100
    val fontFamily: String = "system",     // one of system, sans, serif, mono
    val pattern: String = "none",          // one of none, dots, lines
    val backgroundImage: String = "",      // bundled background image file name, or empty
    val blankCenterMarker: Boolean = false, // subtle vertical "normal" position for the blank area
    val showLetters: Boolean = true,        // centre letters
    val showModifiers: Boolean = true,      // legends on control keys
    val traceEndpoint: Boolean = false,     // typing-trail endpoint
    val touchDot: Boolean = true,           // dot drawn at the touch point
    val touchDotSizeDp: Int = 20,           // touch-dot size 4..36
    val touchDotColor: String = "#FFFFFF",  // touch-dot colour
    val traceEnabled: Boolean = true,       // master on/off for the whole typing trail (false = no trail)
    val customColors: Boolean = false,     // advanced colour overrides
    val palette: String = "default",      // named palette applied onto the colour roles
    val highContrast: Boolean = false,    // boost key-edge outline / label contrast
    val paletteApplied: Boolean = false   // a palette has touched the colours
) {
    // Throws IllegalArgumentException at the first failed check, so only one problem is reported
    // per call.
    fun validate() {
        // Checked first. The default id "default" must appear in AppearanceThemes.palettes, or
        // even a default Appearance fails here.
        require(palette in AppearanceThemes.palettes.map { it.id }) { "Unknown colour palette" }
        val hex = Regex("^#[0-9A-Fa-f]{6}$")
        // Anchored pattern: exactly six hex digits after '#', either case. Shorthand "#FFF" and
        // alpha forms like "#80FFFFFF" are rejected.
        require(listOf(background, key, label, accent, border, secondary, symbol, modifier, suggestion, trace, touchDotColor)
            .all { hex.matches(it) }) { "Colours must be #RRGGBB" }
        require(textSizeSp in 16..48 && legendSizeSp in 8..24) { "Label size out of range" }
        // This check and the next two have no message, so they fail with Kotlin's generic "Failed
        // requirement." text.
        require(touchDotSizeDp in 4..36)
        // Ranges are inclusive: a trace width of 0 and an opacity of 0 or 100 all pass.
        require(traceWidthDp in 0..12 && traceOpacity in 0..100 && labelOpacity in 0..100 && backgroundOpacity in 0..100)
        // Matching is exact and case-sensitive, so "Serif" or "Dots" is rejected.
        require(fontFamily in setOf("system", "sans", "serif", "mono") && pattern in setOf("none", "dots", "lines"))
        // background is a bundled image file reference (or empty) of a fixed shape.
        require(backgroundImage.isEmpty() || backgroundImage.matches(Regex("^background-[A-Za-z0-9-]{1,64}\\.jpg$"))) {
            "Invalid background image reference"
        }
        require(radiusDp in 0..28 && gapDp in 0..12) { "Key geometry out of range" }
    }
}
