/*
 * Appends the default French profile unless the current or previous configuration already has
 * French, or the configuration holds 32 or more profiles. A dictionary tag counts as French when
 * its part before '-' is "fr", so "fr-CA" counts. Checking previous means a French profile that
 * was removed is not added back. The result is validated before it is returned.
 */
package com.braberia.speedkeyboard.core.config

/** Adds a French profile to configurations that have none. */
object FrenchProfilePreset {
    fun profile() = Profile(
        id = "french-default", name = "Français", layoutTag = "fr", dictionaryTags = listOf("fr"),
    )

    private fun hasFrench(configuration: Configuration) = configuration.profiles.any { profile ->
        profile.id == "french-default" ||
            profile.dictionaryTags.any { it.substringBefore('-') == "fr" }
    }

    fun seed(
        configuration: Configuration,
        previous: Configuration? = null,
    ): Configuration {
        if (hasFrench(configuration) || previous?.let(::hasFrench) == true ||
            configuration.profiles.size >= 32
        ) return configuration
        return configuration.copy(profiles = configuration.profiles + profile()).also(Configuration::validate)
    }
}
