/*
 * Derives a screenshot's capture time, in epoch milliseconds, from its file name, which holds
 * either a compact or a dash-separated timestamp plus an optional three-digit millisecond part.
 * Any failure yields null: an unmatched name, an impossible date that STRICT parsing rejects, or a
 * local time without exactly one zone offset.
 */
package com.braberia.speedkeyboard.core.clipboard

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

internal object ScreenshotCaptureTime {
    private val compact = Regex("(?i)^Screenshot_([0-9]{8}-[0-9]{6})(?:[._]([0-9]{3}))?(?:_[A-Za-z][A-Za-z0-9._-]{0,100})?\\.(png|jpg|jpeg|webp)$")
    private val separated = Regex("(?i)^Screenshot_([0-9]{4}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2}-[0-9]{2})(?:[._]([0-9]{3}))?(?:_[A-Za-z][A-Za-z0-9._-]{0,100})?\\.(png|jpg|jpeg|webp)$")
    fun parse(name: String, zone: ZoneId = ZoneId.systemDefault()): Long? = runCatching {
        val match = compact.matchEntire(name) ?: separated.matchEntire(name) ?: return@runCatching null
        // The compact group is always 15 characters (eight digits, a dash, six digits) and the
        // separated one is 19, so length alone picks the pattern.
        val pattern = if (match.groupValues[1].length == 15) "uuuuMMdd-HHmmss" else "uuuu-MM-dd-HH-mm-ss"
        val value = LocalDateTime.parse(match.groupValues[1], DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT))
        val milliseconds = match.groupValues[2].toIntOrNull() ?: 0
        // A suffix of "_123" gives 123 ms, or 123,000,000 ns; no suffix leaves the group empty and
        // 0 is used.
        val exact = value.withNano(milliseconds * 1_000_000)
        // Ambiguous or skipped local times (DST transitions) are rejected.
        val offsets = zone.rules.getValidOffsets(exact)
        if (offsets.size != 1) return@runCatching null
        exact.toInstant(offsets.single()).toEpochMilli()
    }.getOrNull()
}
