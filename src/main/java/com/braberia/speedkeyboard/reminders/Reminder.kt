/*
 * Holds one reminder's schedule and state, and computes when it is due and what it becomes after
 * completion, pausing or dismissal. Each transition returns a copy with revision raised through
 * incrementExact, so overflow throws instead of wrapping, and clears the snooze and due latch.
 * dismissed moves a repeating reminder to its next occurrence strictly after now, or completes it
 * once none exists through MAX_YEAR.
 */
package com.braberia.speedkeyboard.reminders

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID

data class Reminder(
    val id: String,
    val title: String,
    val localTime: LocalDateTime,
    val repeat: ReminderRepeat = ReminderRepeat.DAILY,
    val enabled: Boolean = true,
    val snoozedUntil: Long? = null,
    val revision: Long = 1,
    val anchorDay: Int = localTime.dayOfMonth,
    val dueLatched: Boolean = false,
    val inactiveReason: ReminderInactiveReason = ReminderInactiveReason.LEGACY,
) {
    /**
     * A disabled reminder counts as archived unless it was paused; an enabled one never does.
     */
    val archived: Boolean
        get() = !enabled && inactiveReason != ReminderInactiveReason.PAUSED

    fun completed(): Reminder = copy(
        enabled = false,
        snoozedUntil = null,
        revision = Math.incrementExact(revision),
        dueLatched = false,
        inactiveReason = ReminderInactiveReason.COMPLETED,
    )

    fun paused(): Reminder = copy(
        enabled = false,
        snoozedUntil = null,
        revision = Math.incrementExact(revision),
        dueLatched = false,
        inactiveReason = ReminderInactiveReason.PAUSED,
    )

    internal fun validated(): Reminder {
        // The round trip rejects ids that parse but are not in canonical form, such as uppercase
        // hex.
        require(UUID.fromString(id).toString() == id)
        require(
            title.isNotBlank() &&
                title == title.trim() &&
                title.length <= 120 &&
                title.none { it.isISOControl() },
        )
        // anchorDay is checked only against 1..31, not against localTime's month; dismissed clamps
        // it per month.
        require(localTime.year in 1970..MAX_YEAR && anchorDay in 1..31 && revision > 0)
        snoozedUntil?.let { require(it in 0 until 253402300800000L) }
        require(enabled || (snoozedUntil == null && !dueLatched))
        return this
    }

    /**
     * A snooze replaces the scheduled time outright; a local time in a DST gap is shifted later by
     * atZone.
     */
    fun dueAt(zone: ZoneId = ZoneId.systemDefault()): Long =
        snoozedUntil ?: localTime.atZone(zone).toInstant().toEpochMilli()

    /**
     * dueLatched keeps an enabled reminder due even after its due time has moved past now.
     */
    fun isDue(now: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        enabled && (dueLatched || dueAt(zone) <= now)

    /**
     * Completes a one-time reminder or advances a recurring reminder to the
     * first valid future occurrence strictly after [now].
     */
    fun dismissed(now: Long, zone: ZoneId = ZoneId.systemDefault()): Reminder {
        // Computed once before branching, so every outcome, completion included, gets the same new
        // revision.
        val nextRevision = Math.incrementExact(revision)
        if (repeat == ReminderRepeat.ONCE) return dismissedCompleted(nextRevision)

        val nowLocal = Instant.ofEpochMilli(now).atZone(zone).toLocalDateTime()

        if (repeat == ReminderRepeat.HOURLY) {
            if (nowLocal.year > MAX_YEAR) return dismissedCompleted(nextRevision)
            // Jumps near now in one step: localTime 08:00, now 11:30 gives 3 hours, candidate
            // 11:00 is not after now, so the loop tries 12:00. The floor of 1 still advances a
            // not-yet-reached time.
            val elapsedHours = ChronoUnit.HOURS.between(localTime, nowLocal).coerceAtLeast(1L)
            var candidate = localTime.plusHours(elapsedHours)
            while (candidate.year <= MAX_YEAR) {
                if (candidate.atZone(zone).toInstant().toEpochMilli() > now) {
                    return copy(
                        localTime = candidate,
                        snoozedUntil = null,
                        revision = nextRevision,
                        dueLatched = false,
                    )
                }
                candidate = candidate.plusHours(1)
            }
            return dismissedCompleted(nextRevision)
        }

        val currentLocalDate: LocalDate = nowLocal.toLocalDate()
        if (currentLocalDate.year > MAX_YEAR) return dismissedCompleted(nextRevision)
        val anchorDate = localTime.toLocalDate()
        val skippedUnits = when (repeat) {
            // Whole units from anchor to today, at least one, give a first guess near today; the
            // loop below adds single steps.
            ReminderRepeat.DAILY -> ChronoUnit.DAYS.between(anchorDate, currentLocalDate).coerceAtLeast(1)
            ReminderRepeat.WEEKLY -> ChronoUnit.WEEKS.between(anchorDate, currentLocalDate).coerceAtLeast(1)
            ReminderRepeat.MONTHLY -> ChronoUnit.MONTHS.between(
                YearMonth.from(anchorDate),
                YearMonth.from(currentLocalDate),
            ).coerceAtLeast(1)
            else -> throw IllegalStateException("Handled above")
        }
        var next = when (repeat) {
            ReminderRepeat.DAILY -> anchorDate.plusDays(skippedUnits)
            ReminderRepeat.WEEKLY -> anchorDate.plusWeeks(skippedUnits)
            ReminderRepeat.MONTHLY -> {
                val month = YearMonth.from(anchorDate).plusMonths(skippedUnits)
                // anchorDay 31 in April gives April 30, but anchorDay stays 31, so a later May
                // step returns to May 31.
                month.atDay(minOf(anchorDay, month.lengthOfMonth()))
            }
            else -> throw IllegalStateException("Handled above")
        }
        while (next.year <= MAX_YEAR) {
            // Comparing instants rather than dates steps past an occurrence today whose time has
            // already passed.
            if (LocalDateTime.of(next, localTime.toLocalTime()).atZone(zone).toInstant().toEpochMilli() <= now) {
                next = when (repeat) {
                    ReminderRepeat.DAILY -> next.plusDays(1)
                    ReminderRepeat.WEEKLY -> next.plusWeeks(1)
                    ReminderRepeat.MONTHLY -> {
                        val month = YearMonth.from(next).plusMonths(1)
                        month.atDay(minOf(anchorDay, month.lengthOfMonth()))
                    }
                    else -> throw IllegalStateException("Handled above")
                }
            } else {
                val candidate = LocalDateTime.of(next, localTime.toLocalTime())
                return copy(
                    localTime = candidate, snoozedUntil = null,
                    revision = nextRevision, dueLatched = false,
                )
            }
        }
        return dismissedCompleted(nextRevision)
    }

    /**
     * Uses the caller's revision, so dismissal raises it only once.
     */
    private fun dismissedCompleted(nextRevision: Long): Reminder =
        copy(
            enabled = false,
            snoozedUntil = null,
            revision = nextRevision,
            dueLatched = false,
            inactiveReason = ReminderInactiveReason.COMPLETED,
        )

    companion object {
        const val MAX_YEAR = 2100
    }
}
