/*
 * Returns settings with the showSymbols appearance flag set on the first profile whose id matches,
 * or the same settings unchanged when no profile has that id.
 */
package com.braberia.speedkeyboard.core

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile

object SymbolHintsPreference {
    fun update(settings: AppSettings, profileId: String, shown: Boolean): AppSettings {
        val profile = settings.configuration.profiles.firstOrNull { it.id == profileId }
            ?: return settings
        return settings.copy(
            configuration = settings.configuration.update(
                profile.copy(appearance = profile.appearance.copy(showSymbols = shown))
            )
        )
    }
}
