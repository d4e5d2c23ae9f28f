/*
 * Describes one trigger-to-expansion macro whose id defaults to a random UUID string; validate
 * throws when any field breaks its length, character or allowed-value rule.
 */
package com.braberia.speedkeyboard.core.config

import java.util.UUID

data class SavedMacro(
    val id: String = UUID.randomUUID().toString(),
    val trigger: String,
    val expansion: String,
    val group: String = "",
    val language: String = "*",
    val activation: String = "space",
    val casePolicy: String = "ignore",
) {
    fun validate() {
        require(id.matches(Regex("[A-Za-z0-9_-]{1,64}")))
        // The trigger must be non-blank, at most 64 chars, and contain no angle brackets,
        // backslashes or line breaks.
        require(trigger.isNotBlank() && trigger.length <= 64 && trigger.none { it in "<>\\\n\r" })
        require(expansion.codePointCount(0, expansion.length) <= 100000 && group.length <= 64)
        listOf(trigger, expansion, group).forEach(::requireValidUnicode)
        require(language == "*" || validLanguageTag(language))
        require(activation in setOf("manual", "space", "delimiter", "immediate"))
        require(casePolicy in setOf("exact", "ignore", "match"))
    }
}
