/*
 * Decides a feature's access by finding its id in a fixed in-memory catalog and branching on that
 * entry's Requirement; only PRO entries look at the ProEvidence argument. The catalog does not
 * change after the object initializes, so classify always gives the same result for the same
 * arguments. Availability is stored on each Feature and returned by features(), but classify never
 * reads it.
 */
package com.braberia.speedkeyboard.core

/**
 * Pure, UI-independent Pro eligibility policy. Unknown evidence grants no Pro access.
 */
object ProFeaturePolicy {
    const val VERSION = "2026-11-04.2"

    enum class Requirement { FREE, PRO, SEPARATE_PLATFORM_CREDITS, FUTURE_PRO }
    enum class Availability { IMPLEMENTED_PREVIEW, BACKEND_STAGING_ONLY, NOT_IMPLEMENTED }
    enum class ProEvidence { ACTIVE, INACTIVE, REVOKED, UNKNOWN }
    enum class Classification {
        FREE_LOCAL,
        INCLUDED_IN_PRO_PREVIEW,
        PRO_REQUIRED,
        PRO_EVIDENCE_UNKNOWN,
        SEPARATE_CREDIT_AUTHORIZATION_REQUIRED,
        NOT_IMPLEMENTED,
        UNKNOWN_FEATURE
    }

    data class Feature(
        val id: String,
        val requirement: Requirement,
        val availability: Availability
    )

    private val catalog = listOf(
        Feature("core_typing", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("basic_appearance", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("sizing_accessibility", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("advanced_remapping", Requirement.PRO, Availability.IMPLEMENTED_PREVIEW),
        Feature("multiple_profiles", Requirement.PRO, Availability.IMPLEMENTED_PREVIEW),
        Feature("configuration_backup", Requirement.PRO, Availability.IMPLEMENTED_PREVIEW),
        Feature("quick_phrases_macros", Requirement.PRO, Availability.IMPLEMENTED_PREVIEW),
        Feature("local_notes", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("basic_calculator", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("date_insertion", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("games_progress", Requirement.FREE, Availability.IMPLEMENTED_PREVIEW),
        Feature("reminders", Requirement.PRO, Availability.IMPLEMENTED_PREVIEW),
        Feature(
            "ai_assistance",
            Requirement.SEPARATE_PLATFORM_CREDITS,
            Availability.BACKEND_STAGING_ONLY
        ),
        Feature("notes_organization", Requirement.FUTURE_PRO, Availability.NOT_IMPLEMENTED),
        Feature("calculator_productivity", Requirement.FUTURE_PRO, Availability.NOT_IMPLEMENTED)
    )

    /**
     * Returns a new list, so casting the result to a mutable list and changing it does not alter
     * the catalog.
     */
    fun features(): List<Feature> = catalog.toList()

    fun classify(featureId: String, evidence: ProEvidence): Classification {
        // Ids match exactly and case-sensitively. If two entries share an id, the earlier one
        // wins. An id not in the catalog yields UNKNOWN_FEATURE whatever the evidence.
        val feature = catalog.firstOrNull { it.id == featureId } ?: return Classification.UNKNOWN_FEATURE
        // Neither when has an else branch, so adding a value to Requirement or ProEvidence stops
        // compilation until it is handled here.
        return when (feature.requirement) {
            Requirement.FREE -> Classification.FREE_LOCAL
            Requirement.SEPARATE_PLATFORM_CREDITS ->
                Classification.SEPARATE_CREDIT_AUTHORIZATION_REQUIRED
            // Evidence is ignored here: notes_organization with ACTIVE still classifies as
            // NOT_IMPLEMENTED.
            Requirement.FUTURE_PRO -> Classification.NOT_IMPLEMENTED
            // For reminders, REVOKED gives PRO_REQUIRED while UNKNOWN gives PRO_EVIDENCE_UNKNOWN,
            // which keeps missing evidence apart from a lapsed entitlement.
            Requirement.PRO -> when (evidence) {
                ProEvidence.ACTIVE -> Classification.INCLUDED_IN_PRO_PREVIEW
                ProEvidence.INACTIVE, ProEvidence.REVOKED -> Classification.PRO_REQUIRED
                ProEvidence.UNKNOWN -> Classification.PRO_EVIDENCE_UNKNOWN
            }
        }
    }
}
