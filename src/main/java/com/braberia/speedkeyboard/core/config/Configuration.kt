/*
 * Holds the keyboard profiles and which one is active, and enforces their rules. Each change
 * builds a new copy and validates it before returning. Callers therefore only get configurations
 * with 1 to MAX_PROFILES profiles, unique IDs and an existing active ID. Failed checks throw
 * IllegalArgumentException.
 */
package com.braberia.speedkeyboard.core.config

import java.util.UUID

data class Configuration(val activeProfileId: String, val profiles: List<Profile>) {
    /**
     * Throws if no profile has the active ID. A validated configuration always has one.
     */
    val active: Profile get() = profiles.first { it.id == activeProfileId }
    fun validate() {
        require(profiles.size in 1..MAX_PROFILES) { "Keep between 1 and $MAX_PROFILES profiles" }
        require(profiles.map { it.id }.distinct().size == profiles.size) { "Duplicate profile IDs" }
        require(profiles.any { it.id == activeProfileId }) { "Active profile is missing" }; profiles.forEach { it.validate() }
    }
    /**
     * The ID must already exist, so an unknown profile throws instead of being added.
     */
    fun update(profile: Profile) = copy(profiles = profiles.map { if (it.id == profile.id) profile else it }).also { require(profiles.any { p -> p.id == profile.id }); it.validate() }
    /**
     * The added profile becomes active. A duplicate ID fails validation.
     */
    fun add(profile: Profile) = copy(profiles = profiles + profile, activeProfileId = profile.id).also { it.validate() }
    /**
     * Removing the active profile activates the first remaining one: removing active b from [a, b,
     * c] leaves a active.
     */
    fun remove(id: String): Configuration { require(profiles.size > 1) { "Keep at least one profile" }; require(profiles.any { it.id == id }) { "Profile not found" }; val next = profiles.filterNot { it.id == id }; return copy(profiles = next, activeProfileId = if (activeProfileId == id) next.first().id else activeProfileId).also { it.validate() } }
    fun merge(imported: Configuration): Configuration {
        imported.validate()
        // The set holds current IDs and grows with each import, so clashes within the import are
        // renamed too.
        val ids = profiles.map { it.id }.toMutableSet()
        // Imported profiles whose ID is already taken get a fresh ID and a marked name
        val adds = imported.profiles.map { p -> var q = p; if (!ids.add(q.id)) { q = q.copy(id = UUID.randomUUID().toString(), name = (q.name + " (imported)").take(80)); ids.add(q.id) }; q }
        // The current active profile stays active, and going over MAX_PROFILES throws.
        return copy(profiles = profiles + adds).also { it.validate() }
    }
    companion object { fun defaults(): Configuration { val first = Profile("english-default"); return Configuration(first.id, listOf(first, FrenchProfilePreset.profile())) }; const val MAX_PROFILES = 32 }
}

/** IETF-style language-tag syntax check: a 2-3 letter language and up to three subtags. */
internal fun validLanguageTag(tag: String): Boolean =
    Regex("[a-z]{2,3}(?:-[A-Za-z0-9]{2,8}){0,3}").matches(tag)

internal fun requireValidUnicode(value: String) {
    // codePoints joins valid surrogate pairs into one code point, so only lone surrogates fall in
    // this range.
    require(value.codePoints().noneMatch { it in 0xd800..0xdfff }) { "Unpaired Unicode surrogate" }
}

@JvmName("requireValidUnicodeText")
internal fun String.requireValidUnicode() = requireValidUnicode(this)

/**
 * Turns the thrown exception into false.
 */
internal fun validUnicode(text: String): Boolean = runCatching { requireValidUnicode(text) }.isSuccess

@JvmName("validLanguageTagText")
internal fun String.validLanguageTag() = validLanguageTag(this)
