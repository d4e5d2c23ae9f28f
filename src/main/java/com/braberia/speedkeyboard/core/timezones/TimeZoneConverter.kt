package com.braberia.speedkeyboard.core.timezones

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Pure java.time conversion logic for the time zone converter.
 */
object TimeZoneConverter {

    /**
     * Years outside this range, for the input or the converted time,
     * give [Result.OutOfRange].
     */
    val supportedYears: IntRange = 1900..2100

    /** A user-facing time zone choice. [id] is an IANA region id like "Africa/Casablanca", or "UTC". */
    data class Zone(val id: String) {
        /** City (region leaf), middle-dotted to its parent region, UTC unchanged. */
        val label: String
            get() = if (id == "UTC") {
                "UTC"
            } else {
                // For "America/Argentina/Buenos_Aires" the city is "Buenos Aires" and the region
                // is "America/Argentina".
                val city = id.substringAfterLast('/').replace('_', ' ')
                val region = id.substringBeforeLast('/').replace('_', ' ')
                "$city \u00b7 $region"
            }

        /** Label plus the raw IANA id; this is the text [search] matches against. */
        override fun toString(): String = "$label ($id)"
    }

    sealed interface Result {
        data class Converted(
            val source: ZonedDateTime,
            val target: ZonedDateTime,
        ) : Result {
            /** 0 = same day, 1 = next day, -1 = previous day. */
            val dayShift: Long
                get() = ChronoUnit.DAYS.between(source.toLocalDate(), target.toLocalDate())
        }

        /** Spring-forward gap: this local time does not exist in the source zone. */
        data object Gap : Result

        /** Fall-back overlap: this local time occurs twice in the source zone. */
        data class Overlap(val offsets: List<ZoneOffset>) : Result

        /** A year outside [supportedYears]. */
        data object OutOfRange : Result
    }

    /**
     * The UTC zone plus every IANA "region" id, i.e. those containing a `/`,
     * sorted by label. Excludes the "Etc/" and "SystemV/" ids; aliases like
     * "US/Eastern" are kept.
     */
    val zones: List<Zone> by lazy {
        ZoneId.getAvailableZoneIds()
            .filter { it.contains('/') && !it.startsWith("Etc/") && !it.startsWith("SystemV/") }
            .plus("UTC")
            .distinct()
            .map(::Zone)
            .sortedBy { it.label }
    }

    /**
     * Case-insensitive substring search with multi-term AND semantics:
     * "los ang" matches "Los Angeles · America (America/Los_Angeles)".
     * `_` is treated as a space so "New York" matches "New_York".
     */
    fun search(query: String): List<Zone> {
        // An empty or blank query leaves no terms, and all() on no terms is true, so every zone is
        // returned.
        val terms = query.trim().lowercase().replace('_', ' ').split(Regex("\\s+")).filter { it.isNotEmpty() }
        return zones.filter { zone ->
            val haystack = zone.toString().lowercase().replace('_', ' ')
            terms.all(haystack::contains)
        }
    }

    /**
     * Converts [local] (a wall-clock date+time in [source]) into [target].
     *
     * A local time in a spring-forward gap gives [Result.Gap]. A local time in a
     * fall-back overlap gives [Result.Overlap] with the candidate offsets unless
     * [chosenOffset] is one of them, in which case that offset is used.
     */
    fun convert(
        local: LocalDateTime,
        source: ZoneId,
        target: ZoneId,
        chosenOffset: ZoneOffset? = null,
    ): Result {
        if (local.year !in supportedYears) return Result.OutOfRange

        val validOffsets = source.rules.getValidOffsets(local)
        if (validOffsets.isEmpty()) return Result.Gap
        // A null chosenOffset is never in the list, so an overlap without a choice always asks for
        // one.
        if (validOffsets.size > 1 && (chosenOffset == null || chosenOffset !in validOffsets)) {
            return Result.Overlap(validOffsets)
        }

        // With a single valid offset, a non-matching chosenOffset is ignored and that offset is
        // used.
        val offset = chosenOffset?.takeIf(validOffsets::contains) ?: validOffsets.first()
        // ofStrict rejects an offset the zone does not allow here; offset always comes from
        // validOffsets.
        val sourceZoned = ZonedDateTime.ofStrict(local, offset, source)
        val targetZoned = sourceZoned.withZoneSameInstant(target)
        // The target is checked too, since a valid input near the range edge can land outside it,
        // e.g. 2100-12-31 23:00 in UTC becomes 2101 in Asia/Tokyo.
        if (targetZoned.year !in supportedYears) return Result.OutOfRange
        return Result.Converted(sourceZoned, targetZoned)
    }

    /**
     * `hm` (12-hour) / `Hm` (24-hour) time skeleton, with seconds (`s`) only
     * when the time actually has some.
     */
    fun timeSkeleton(time: LocalTime, is24Hour: Boolean): String =
        (if (is24Hour) "Hm" else "hm") + if (time.second != 0) "s" else ""

    /** e.g. UTC+00:00, UTC-05:00, UTC+05:30. */
    fun offsetText(offset: ZoneOffset): String {
        // ZoneOffset.UTC has the id "Z", so it is spelled out to match the "+hh:mm" form of other
        // offsets.
        val text = if (offset == ZoneOffset.UTC) "+00:00" else offset.id
        return "UTC$text"
    }
}
