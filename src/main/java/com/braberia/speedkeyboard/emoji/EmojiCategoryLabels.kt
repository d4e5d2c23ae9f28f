/*
 * Maps the English emoji category names to French labels when the language starts with "fr". Any
 * other language, or a category with no entry in the map, keeps the original name.
 */
package com.braberia.speedkeyboard.emoji

/**
 * Localizes the source-derived category names for display.
 */
object EmojiCategoryLabels {
    private val french = mapOf(
        "Smileys & Emotion" to "Visages et émotions",
        "People & Body" to "Personnes et corps",
        "Animals & Nature" to "Animaux et nature",
        "Food & Drink" to "Aliments et boissons",
        "Travel & Places" to "Voyages et lieux",
        "Activities" to "Activités",
        "Objects" to "Objets",
        "Symbols" to "Symboles",
        "Flags" to "Drapeaux"
    )

    /**
     * Matches on prefix only, so "fr-CA" uses the French map. An unknown category falls back to
     * the input string.
     */
    fun label(category: String, language: String): String =
        if (language.startsWith("fr")) french[category] ?: category else category
}
