package com.braberia.speedkeyboard.core.config

class AppearanceThemeDraft(profile: Profile) {
    val profileId = profile.id
    private val original = profile.appearance
    var value = original
        private set

    fun selectPalette(id: String) {
        // Called only to reject an unknown id, which throws before the draft changes.
        AppearanceThemes.palette(id)
        value = value.copy(customColors = false, palette = id, paletteApplied = true)
    }

    fun selectMode(theme: Theme) {
        require(theme in listOf(Theme.SYSTEM, Theme.LIGHT, Theme.DARK))
        // High contrast is read from the previous value, so leaving the HIGH_CONTRAST theme keeps
        // the high-contrast flag set.
        value = value.copy(theme = theme, highContrast = AppearanceThemes.highContrast(value), paletteApplied = true)
    }

    /** Returns a copy of the profile with the draft appearance; nothing is stored. */
    fun preview(current: Profile): Profile {
        require(current.id == profileId)
        return current.copy(appearance = value)
    }

    /** Commits only against the same profile revision it was opened from. */
    fun apply(current: Profile): Profile {
        require(current.id == profileId) { "This theme draft belongs to a different profile" }
        // Fails if the stored appearance changed after the draft opened, so another edit is never
        // silently overwritten.
        require(current.appearance == original) { "Appearance changed while this theme draft was open. Reopen it before applying." }
        value.validate()
        return current.copy(appearance = value)
    }
}
