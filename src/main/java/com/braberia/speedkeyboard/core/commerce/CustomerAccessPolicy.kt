/*
 * Maps feature ids to access requirements from fixed sets and answers whether a feature is usable.
 * requirement is the single lookup; requiresPro, usesManagedCredits and canUse all derive from it,
 * and canUse returns true only for FREE ids, so every other requirement is refused.
 */
package com.braberia.speedkeyboard.core.commerce

object CustomerAccessPolicy {
    enum class Requirement {
        FREE,
        PRO,
        MANAGED_CREDITS,
        PRO_AND_MANAGED_CREDITS,
        UNKNOWN
    }

    const val VERSION: String = "customer-preview-policy-2026-11-11.3"
    const val PURCHASES_CONNECTED: Boolean = false
    const val ACCOUNT_CONNECTED: Boolean = false
    const val MANAGED_AI_CONNECTED: Boolean = false
    const val VERIFIED_AI_PRO: Boolean = false
    const val PERSONAL_PROVIDER_ACCESS: Boolean = false

    private val free = setOf(
        "core_typing", "basic_appearance", "sizing_accessibility", "local_notes",
        "basic_calculator", "date_insertion", "games_progress",
        "offline_voice", "advanced_remapping", "multiple_profiles",
        "configuration_backup", "quick_phrases_macros", "reminders",
        "notes_organization", "calculator_productivity"
    )
    /**
     * Empty, so no feature currently resolves to PRO.
     */
    private val pro = emptySet<String>()
    private val proAi = setOf("ai_write", "ai_translate", "ai_voice_to_text")

    /**
     * Checked in order free, pro, proAi; an id in none of them, such as ai_chat or a misspelt id,
     * gets UNKNOWN.
     */
    fun requirement(featureId: String): Requirement = when {
        featureId in free -> Requirement.FREE
        featureId in pro -> Requirement.PRO
        featureId in proAi -> Requirement.PRO_AND_MANAGED_CREDITS
        featureId == "ai_chat" -> Requirement.UNKNOWN
        else -> Requirement.UNKNOWN
    }

    fun requiresPro(featureId: String): Boolean =
        requirement(featureId) in setOf(Requirement.PRO, Requirement.PRO_AND_MANAGED_CREDITS)

    /**
     * For example ai_write resolves to PRO_AND_MANAGED_CREDITS, so this and requiresPro both
     * return true for it.
     */
    fun usesManagedCredits(featureId: String): Boolean =
        requirement(featureId) in setOf(Requirement.MANAGED_CREDITS, Requirement.PRO_AND_MANAGED_CREDITS)

    fun canUse(featureId: String): Boolean = when (requirement(featureId)) {
        Requirement.FREE -> true
        Requirement.PRO -> false
        Requirement.MANAGED_CREDITS -> false
        Requirement.PRO_AND_MANAGED_CREDITS -> false
        Requirement.UNKNOWN -> false
    }
}
