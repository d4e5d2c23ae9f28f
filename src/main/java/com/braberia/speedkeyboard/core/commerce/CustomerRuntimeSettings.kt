/*
 * Filters saved AppSettings through CustomerAccessPolicy. forKeyboard blanks gated overrides,
 * macros and phrases and always clears AI usage acceptance; mergeSurfaceChange folds an edited
 * copy into the saved one, keeping saved profiles, active id and overrides when their feature is
 * gated. Currently all checked ids are FREE.
 */
package com.braberia.speedkeyboard.core.commerce

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.QuickPhrase

object CustomerRuntimeSettings {
    fun forKeyboard(saved: AppSettings): AppSettings {
        val overrides = if (CustomerAccessPolicy.canUse("advanced_remapping")) saved.configuration
        else saved.configuration.copy(profiles = saved.configuration.profiles.map { it.copy(overrides = emptyMap()) })
        return saved.copy(
            configuration = overrides,
            macros = if (CustomerAccessPolicy.canUse("quick_phrases_macros")) saved.macros else emptyList(),
            phrases = if (CustomerAccessPolicy.canUse("quick_phrases_macros")) saved.phrases else List(18) { QuickPhrase() },
            ai = saved.ai.copy(usageAccepted = false)
        )
    }

    fun mergeSurfaceChange(
        saved: AppSettings,
        shown: AppSettings
    ): AppSettings {
        val allowedProfileSelection = if (CustomerAccessPolicy.canUse("multiple_profiles")) {
            shown.configuration.profiles
        } else {
            // Keeps the saved profile list and order; a shown profile replaces its saved match by
            // id, and profiles present only in shown are dropped.
            saved.configuration.profiles.map { profile ->
                shown.configuration.profiles.firstOrNull { it.id == profile.id } ?: profile
            }
        }
        val mergedProfiles = allowedProfileSelection.map { shownProfile ->
            val savedProfile = saved.configuration.profiles.firstOrNull { it.id == shownProfile.id }
            if (!CustomerAccessPolicy.canUse("advanced_remapping") && savedProfile != null) {
                shownProfile.copy(overrides = savedProfile.overrides)
            } else {
                shownProfile
            }
        }

        val selectedProfile = if (CustomerAccessPolicy.canUse("multiple_profiles")) {
            shown.configuration.activeProfileId
        } else {
            saved.configuration.activeProfileId
        }
        // Starting from saved keeps fields other than configuration and options, such as macros
        // and ai, whatever shown holds.
        return saved.copy(
            configuration = shown.configuration.copy(
                activeProfileId = selectedProfile,
                profiles = mergedProfiles
            ),
            options = shown.options
        )
    }
}
