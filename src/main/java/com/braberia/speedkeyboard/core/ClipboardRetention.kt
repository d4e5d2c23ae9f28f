/*
 * Defines retention choices for clipboard items as a label plus a lifetime in milliseconds, where
 * null means no expiry. retains and expiresAt share one rule: pinned items never expire unless
 * sensitive, and sensitive items always use the one-hour lifetime whatever option is chosen.
 */
package com.braberia.speedkeyboard.core

/** How long copied clipboard items are kept before automatic clean-up expires them. */
enum class ClipboardRetention(val label: String, val durationMillis: Long?) {
    ONE_HOUR("1 hour", 60L * 60L * 1000L),
    ONE_DAY("24 hours", 24L * 60L * 60L * 1000L),
    THREE_DAYS("3 days", 3L * 24L * 60L * 60L * 1000L),
    SEVEN_DAYS("7 days", 7L * 24L * 60L * 60L * 1000L),
    UNTIL_CLEARED("Until manually cleared", null);

    fun retains(created: Long, pinned: Boolean, sensitive: Boolean, now: Long): Boolean {
        if (pinned && !sensitive) return true
        // Negative creation times, or ones later than now, count as expired.
        if (created < 0L || now < created) return false
        val duration = if (sensitive) ONE_HOUR.durationMillis else durationMillis
        return duration == null || (now - created) < duration
    }

    fun expiresAt(created: Long, pinned: Boolean, sensitive: Boolean): Long? {
        if (pinned && !sensitive) return null
        val duration = if (sensitive) ONE_HOUR.durationMillis else durationMillis
        // The sum is capped at Long.MAX_VALUE instead of overflowing.
        return duration?.let { ttl ->
            if (created > Long.MAX_VALUE - ttl) Long.MAX_VALUE else created + ttl
        }
    }

    companion object {
        val DEFAULT = THREE_DAYS

        /**
         * Null or unknown stored names fall back to THREE_DAYS.
         */
        fun fromStored(value: String?): ClipboardRetention =
            entries.firstOrNull { it.name == value } ?: DEFAULT
    }
}
