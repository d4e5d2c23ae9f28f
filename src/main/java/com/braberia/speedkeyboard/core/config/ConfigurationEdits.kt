/*
 * Merges a draft configuration edit into the latest saved configuration with a three-way
 * comparison, and throws a `Conflict` instead of overwriting another writer's change. `merge`
 * first removes deleted profiles and merges each surviving profile one field at a time through
 * `profile` and `field`. It then applies the draft's reordering, inserts newly created profiles,
 * picks the active profile and validates the result. Every failure goes through `conflict`, which
 * builds the one user-facing message.
 */
package com.braberia.speedkeyboard.core.config

/** Reconciles immutable drafts against the latest committed document before saving. */
object ConfigurationEdits {
    /**
     * Because this subclasses IllegalStateException, callers that catch IllegalStateException also
     * receive merge conflicts.
     */
    class Conflict(message: String) : IllegalStateException(message)

    /**
     * Combines a concurrent edit into [current] by preserving the other writer's
     * changes while applying this writer's edits. Conflicts are explicit; there
     * is no last-write-wins fallback for the same field.
     */
    fun merge(before: Configuration, next: Configuration, current: Configuration): Configuration {
        /**
         * Validation errors from these three inputs propagate as thrown, since only the final
         * validation below is converted to a Conflict.
         */
        before.validate(); next.validate(); current.validate()
        /**
         * An unchanged draft has nothing to apply, so the latest configuration is returned as is.
         */
        if (before == next) return current
        val beforeById = before.profiles.associateBy { it.id }
        val nextById = next.profiles.associateBy { it.id }
        val currentById = current.profiles.associateBy { it.id }
        val deleted = beforeById.keys - nextById.keys
        val created = nextById.keys - beforeById.keys
        /**
         * A deletion conflicts only if the profile still exists in current and differs from
         * before; if it was already deleted there, that is accepted.
         */
        deleted.forEach { id ->
            if (currentById[id]?.let { it != beforeById[id] } == true) conflict("The profile being deleted was edited elsewhere.")
        }

        val mergedProfiles = current.profiles.filterNot { it.id in deleted }.map { latest ->
            val base = beforeById[latest.id]
            val local = nextById[latest.id]
            when {
                base != null && local != null -> profile(base, local, latest)
                // A new ID that already appears in current is accepted only if it is identical to
                // the draft's profile, meaning this same write was already applied.
                latest.id in created && local != latest -> conflict("A new profile ID is already in use.")
                else -> latest
            }
        }.toMutableList()
        /**
         * A profile the draft edited but current no longer has is a conflict; a profile that is
         * unchanged in the draft and deleted elsewhere is simply dropped.
         */
        beforeById.forEach { (id, base) ->
            if (id !in currentById && nextById[id] != null && nextById[id] != base) {
                conflict("The profile being edited was deleted elsewhere.")
            }
        }

        val surviving = beforeById.keys.intersect(nextById.keys).intersect(currentById.keys)
        val baseOrder = before.profiles.map { it.id }.filter { it in surviving }
        val localOrder = next.profiles.map { it.id }.filter { it in surviving }
        val currentOrder = current.profiles.map { it.id }.filter { it in surviving }
        /**
         * Only profiles present in all three versions are reordered. Their slots keep their
         * positions and are refilled in draft order, so merged [a, x, b] with draft order [b, a]
         * becomes [b, x, a].
         */
        if (localOrder != baseOrder) {
            if (currentOrder != baseOrder && currentOrder != localOrder) conflict("Profile order changed elsewhere.")
            val byId = mergedProfiles.associateBy { it.id }
            val ordered = localOrder.iterator()
            mergedProfiles.indices.forEach { index ->
                if (mergedProfiles[index].id in surviving) mergedProfiles[index] = byId.getValue(ordered.next())
            }
        }
        /**
         * Each new profile is placed before the next later draft profile that is already merged,
         * or appended if there is none; the draft [n, a] inserts n before a.
         */
        next.profiles.forEachIndexed { index, profile ->
            if (profile.id in created && profile.id !in currentById) {
                val afterId = next.profiles.drop(index + 1).firstOrNull { it.id in mergedProfiles.map(Profile::id) }
                val insertion = afterId?.let { anchor -> mergedProfiles.indexOfFirst { it.id == anchor.id } } ?: mergedProfiles.size
                mergedProfiles.add(insertion, profile)
            }
        }
        if (mergedProfiles.isEmpty()) conflict("At least one profile must remain.")
        val mergedIds = mergedProfiles.map(Profile::id).toSet()
        /**
         * The active ID is chosen in this order: current's active ID if it still exists, then the
         * draft's, then the first merged profile.
         */
        fun survivingFallback(): String = when {
            current.activeProfileId in mergedIds -> current.activeProfileId
            next.activeProfileId in mergedIds -> next.activeProfileId
            else -> mergedProfiles.first().id
        }
        /**
         * Keeping the selection or deleting its profile falls back to a surviving ID, selecting a
         * new profile always wins, and any other change is compared three ways.
         */
        val activeProfileId = when {
            next.activeProfileId == before.activeProfileId -> survivingFallback()
            next.activeProfileId in created -> next.activeProfileId
            before.activeProfileId in deleted -> survivingFallback()
            else -> field("active profile", before.activeProfileId, next.activeProfileId, current.activeProfileId)
        }
        if (activeProfileId !in mergedIds) conflict("The selected profile was deleted elsewhere.")
        val merged = Configuration(activeProfileId, mergedProfiles)
        /**
         * Combining two valid edits can still give an invalid configuration, so an
         * IllegalArgumentException here is reported as a Conflict.
         */
        try {
            merged.validate()
        } catch (e: IllegalArgumentException) {
            conflict(e.message ?: "The combined profile changes are invalid.")
        }
        return merged
    }

    /**
     * The copy starts from latest, so any profile property not listed here keeps current's value.
     */
    private fun profile(base: Profile, local: Profile, latest: Profile) = latest.copy(
        name = field("profile name", base.name, local.name, latest.name),
        layoutTag = field("character layout", base.layoutTag, local.layoutTag, latest.layoutTag),
        dictionaryTags = field("prediction dictionaries", base.dictionaryTags, local.dictionaryTags, latest.dictionaryTags),
        conversion = field("script conversion", base.conversion, local.conversion, latest.conversion),
        appearance = field("appearance", base.appearance, local.appearance, latest.appearance),
        portrait = field("portrait geometry", base.portrait, local.portrait, latest.portrait),
        landscape = field("landscape geometry", base.landscape, local.landscape, latest.landscape),
        gestures = field("gesture settings", base.gestures, local.gestures, latest.gestures),
        overrides = field("gesture assignments", base.overrides, local.overrides, latest.overrides),
    )

    /**
     * For example, base "A", draft "B" and latest "A" gives "B", while base "A", draft "B" and
     * latest "C" throws.
     */
    private fun <T> field(label: String, base: T, local: T, latest: T): T = when {
        local == base -> latest
        latest == base || latest == local -> local
        else -> conflict("Conflicting change to $label.")
    }

    /**
     * Returning Nothing lets this call serve as a `when` branch or expression of any type.
     */
    private fun conflict(detail: String): Nothing =
        throw Conflict("Profiles changed in another screen. $detail Reopen Settings to load the latest profiles before trying again.")
}
