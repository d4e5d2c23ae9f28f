/*
 * Describes one phrase slot; validate throws IllegalArgumentException when any field is outside
 * its allowed range.
 */
package com.braberia.speedkeyboard.core.config

data class QuickPhrase(
    val text: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    val icon: String = "text",
) {
    fun validate() {
        // The text limit counts code points, but the label limit counts UTF-16 chars.
        require(text.codePointCount(0, text.length) <= 100000 && label.length <= 40)
        require(icon in setOf("text", "home", "work", "heart", "calendar", "star", "phone", "mail"))
        requireValidUnicode(text)
        requireValidUnicode(label)
    }
}
