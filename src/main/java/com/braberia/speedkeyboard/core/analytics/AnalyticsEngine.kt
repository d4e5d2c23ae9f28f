package com.braberia.speedkeyboard.core.analytics

import java.util.UUID

/** Accepts dotted numeric versions of 1 to 40 characters, optionally with a "-preview" suffix. */
fun validAnalyticsVersion(version: String): Boolean =
    version.length in 1..40 &&
        Regex("[0-9]+(?:\\.[0-9]+)+(?:-preview(?:\\.[0-9]+)?)?").matches(version)

/** True only for a canonical, lower-case, random (version 4, IETF variant) UUID. */
private fun validId(id: String): Boolean = runCatching {
    val parsed = UUID.fromString(id)
    // The round-trip comparison rejects upper-case or otherwise non-canonical text that fromString
    // accepts. Variant 2 is the IETF variant.
    parsed.toString() == id && parsed.version() == 4 && parsed.variant() == 2
}.getOrDefault(false)

/** Quotes a value as a JSON string literal. */
private fun quote(value: String): String = buildString {
    append('"')
    value.forEach { ch ->
        when (ch) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> if (ch < ' ') append("\\u%04x".format(ch.code)) else append(ch)
        }
    }
    append('"')
}
