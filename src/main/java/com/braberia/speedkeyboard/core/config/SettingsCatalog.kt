/*
 * Lists the settings screens with their groups and search words, and filters them for a free-text
 * query. search splits the query on whitespace and keeps each entry whose title, keywords and
 * summary, joined together, contain every term, ignoring case. Entries keep their listed order.
 */
package com.braberia.speedkeyboard.core.config

object SettingsCatalog {
    /**
     * keywords is a single space-separated string, so a term matches as a substring anywhere in
     * it, not only as a whole word; "col" matches "colour".
     */
    data class Entry(
        val title: String,
        val group: String,
        val keywords: String,
        val summary: String,
    )

    val entries = listOf(
        Entry("Languages and profiles", "Keyboard", "dictionary language french english script conversion layout profile rename reorder", "Layout and dictionaries"),
        Entry("Appearance", "Keyboard", "theme colour color font sound volume haptic image background opacity trace endpoint dot pointer trail label legend punctuation secondary letters modifiers blank left handed high contrast", "Theme, type and touch feedback"),
        Entry("Layout and gestures", "Keyboard", "hold repeat threshold pointer zoom split width height alignment direction primary assignment calibration delete safe preview scrub circle words undo size position", "Size, position and assignments"),
        Entry("Prediction", "Keyboard", "suggestion autocorrect bilingual next word learning sentence capitalization capital", "Suggestions and local learning"),
        Entry("Personal words", "Writing tools", "vocabulary dictionary import export learned", "Your saved vocabulary"),
        Entry("Macros", "Writing tools", "abbreviation trigger expansion group date time pattern", "Abbreviations and expansions"),
        Entry("Quick phrases", "Writing tools", "slots text bank multiline icons", "Saved phrase slots"),
        Entry("Clipboard", "Writing tools", "copy cut paste history pin expiry clear images", "History, images and pins"),
        Entry("Voice", "Writing tools", "speech microphone dictation english french punctuation engine offline cloud audio transcript refinement consent charges revoke stop", "Speech language and controls"),
        Entry("Optional AI", "Writing tools", "provider model cloud openai claude gemini groq translate rewrite grammar polish chat conversation write", "Provider, model and privacy"),
        Entry("Backup and restore", "Data and privacy", "preset share jpg exchange encryption password import export recovery", "Export, import and recovery"),
        Entry("Privacy", "Data and privacy", "private mode delete reset clear sensitive", "Private mode and data controls"),
        Entry("About and licences", "Data and privacy", "license licence source attribution manifest data copyright version diagnostics", "Version, notices and diagnostics"),
    )

    fun search(query: String): List<Entry> {
        // A blank or empty query gives no terms, and all on an empty list is true, so every entry
        // is returned.
        val terms = query.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return entries.filter { entry ->
            val haystack = "${entry.title} ${entry.keywords} ${entry.summary}"
            // The query "clear history" keeps only Clipboard, because Privacy contains "clear" but
            // not "history".
            terms.all { haystack.contains(it, ignoreCase = true) }
        }
    }
}
