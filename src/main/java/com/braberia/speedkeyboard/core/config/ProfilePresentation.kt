/*
 * Turns profile values into short labels in French when the interface language is "fr" and in
 * English otherwise. summary() joins the layout label with the suggestions label. The suggestions
 * label goes through dictionaryNames() and then languageName(), which takes its names from the JDK
 * locale display names.
 */
package com.braberia.speedkeyboard.core.config

import com.braberia.speedkeyboard.core.conversion.ScriptLayouts
import java.util.Locale

object ProfilePresentation {
    fun layoutName(profile: Profile, interfaceLanguage: String = "en"): String {
        // A layout tag that no ScriptLayouts entry matches is shown as the raw tag.
        val layout = ScriptLayouts.all.firstOrNull { it.id == profile.layoutTag } ?: return profile.layoutTag
        // French uses fixed names for some ids and the locale display name for the rest. Any other
        // language uses the layout's own name.
        return when (interfaceLanguage) {
            "fr" -> when (layout.id) {
                "el" -> "grec (disposition uniquement)"
                "ko" -> "jamo coréen"
                "ja-Hira" -> "hiragana"
                "ja-Kana" -> "katakana"
                "ru-phonetic" -> "russe phonétique"
                "uk-phonetic" -> "ukrainien phonétique"
                "ur" -> "ourdou (disposition uniquement)"
                else -> languageName(layout.id, interfaceLanguage)
            }
            else -> layout.name
        }
    }

    fun languageName(tag: String, interfaceLanguage: String = "en"): String {
        val locale = when (interfaceLanguage) {
            "fr" -> Locale.FRENCH
            else -> Locale.ENGLISH
        }
        // A blank display name falls back to the raw tag.
        return Locale.forLanguageTag(tag).getDisplayName(locale).ifBlank { tag }
    }

    fun dictionaryNames(tags: List<String>, interfaceLanguage: String = "en"): String =
        tags.joinToString(" + ") { languageName(it, interfaceLanguage) }.ifEmpty {
            if (interfaceLanguage == "fr") "Aucun" else "None"
        }

    fun suggestions(
        profile: Profile,
        bilingual: Boolean = false,
        enabled: Boolean = true,
        interfaceLanguage: String = "en",
    ): String {
        val french = interfaceLanguage == "fr"
        if (!enabled) return if (french) "Suggestions désactivées" else "Suggestions off"
        // Bilingual mode ignores the profile's dictionaries. Otherwise only the first two distinct
        // tags are shown, so ["en", "en", "de", "fr"] in English gives "English + German
        // suggestions".
        val base = if (bilingual) listOf("en", "fr") else profile.dictionaryTags
        val tags = base.distinct().take(2)
        // Only reached when the profile has no dictionary tags and bilingual mode is off.
        if (tags.isEmpty()) return if (french) "Aucun dictionnaire de prédiction" else "No prediction dictionaries"
        val names = dictionaryNames(tags, interfaceLanguage)
        return if (french) "Suggestions : $names${if (bilingual) " (bilingues)" else ""}"
        else "$names suggestions${if (bilingual) " (bilingual)" else ""}"
    }

    fun summary(
        profile: Profile,
        bilingual: Boolean = false,
        enabled: Boolean = true,
        interfaceLanguage: String = "en",
    ): String {
        val layout = if (interfaceLanguage == "fr") "Disposition : ${layoutName(profile, interfaceLanguage)}"
        else "${layoutName(profile)} layout"
        return "$layout · ${suggestions(profile, bilingual, enabled, interfaceLanguage)}"
    }

    /**
     * Ids outside the three known ones, including retired ones, are shown raw.
     */
    fun conversionName(id: String, interfaceLanguage: String = "en"): String =
        when (id) {
            "none" -> if (interfaceLanguage == "fr") "Désactivée" else "Off"
            "jamo-hangul" -> "Jamo → Hangul"
            "romanization-hangul" -> "Romanization → Hangul"
            else -> id
        }
}
