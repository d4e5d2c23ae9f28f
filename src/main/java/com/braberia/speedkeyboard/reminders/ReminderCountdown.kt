package com.braberia.speedkeyboard.reminders

import java.time.ZoneId

/**
 * Stateless countdown formatting.
 *
 * Each presentation carries the delay until its label next changes, at most one minute.
 */
object ReminderCountdown {
    data class Presentation(
        val kind: Kind,
        val status: String,
        val relative: String,
        val accessibility: String,
        val nextChangeDelayMillis: Long
    ) {
        val due: Boolean get() = kind == Kind.DUE || kind == Kind.OVERDUE
    }

    /**
     * Pure mapping from wall-clock milliseconds to one countdown presentation.
     *
     * `now` is Unix epoch milliseconds and `zone` is used to resolve the reminder's due time.
     * Languages other than French use English.
     */
    fun present(reminder: Reminder, now: Long, zone: ZoneId = ZoneId.systemDefault(), language: String = "en"): Presentation {
        val french = language == "fr"
        fun t(en: String, fr: String) = if (french) fr else en
        if (!reminder.enabled) {
            val status = when (reminder.inactiveReason) {
                ReminderInactiveReason.COMPLETED -> t("Completed", "Terminé")
                ReminderInactiveReason.PAUSED -> t("Paused", "En pause")
                ReminderInactiveReason.LEGACY -> t("Off / completed", "Désactivé / terminé")
            }
            return Presentation(
                Kind.INACTIVE, status, "",
                (if (reminder.inactiveReason == ReminderInactiveReason.LEGACY) t("Off or completed", "Désactivé ou terminé") else status) +
                    t(". No active countdown.", ". Aucun compte à rebours actif."),
                60_000L
            )
        }
        val dueAt = reminder.dueAt(zone)
        if (reminder.isDue(now, zone)) {
            // isDue can hold while dueAt is in the future, for example after the clock moves back;
            // the label stays Due instead of counting down again.
            if (dueAt > now) return Presentation(
                Kind.DUE, t("Due", "Échu"), "",
                t(
                    "Due. This occurrence remains due after a device clock or time zone change.",
                    "Échu. Cette occurrence reste échue après un changement d’horloge ou de fuseau horaire."
                ),
                60_000L
            )
            val overdue = positiveDistance(now, dueAt)
            // Example: 150_000 ms overdue gives 30_000 ms until the label moves from 2 to 3
            // minutes.
            val nextWholeMinute = 60_000L - overdue % 60_000L
            // The first overdue minute shows Due now; later minutes show Overdue.
            if (overdue < 60_000L) return Presentation(
                Kind.DUE, t("Due now", "Échu maintenant"), "",
                t("Due now.", "Échu maintenant."), nextWholeMinute
            )
            val minutes = overdue / 60_000L
            return Presentation(
                Kind.OVERDUE, t("Overdue", "En retard"), t("by ", "de ") + shortDuration(minutes, french),
                t("Overdue by ", "En retard de ") + spokenDuration(minutes, french) + ".",
                nextWholeMinute
            )
        }
        val remaining = positiveDistance(dueAt, now)
        // Only the presence of snoozedUntil picks the Snoozed label; the countdown still targets
        // dueAt.
        val kind = if (reminder.snoozedUntil != null) Kind.SNOOZED else Kind.UPCOMING
        val status = when (kind) {
            Kind.SNOOZED -> t("Snoozed", "Reporté")
            else -> t("Upcoming", "À venir")
        }
        if (remaining < 60_000L) return Presentation(
            kind, status, t("in <1 min", "dans <1 min"),
            (status + t(". Due in less than one minute.", ". Échéance dans moins d’une minute.")),
            remaining.coerceAtLeast(1L)
        )
        // Minutes round up: 61_000 ms shows 2 min with a 1_000 ms delay; 120_000 ms shows 2 min
        // with delay 0, replaced by 60_000 below.
        val minutes = 1L + (remaining - 1L) / 60_000L
        val delay = remaining % 60_000L
        // With exactly one minute left, the label switches to "<1 min" after 1 ms; otherwise
        // repaint when the rounded-up minute count drops.
        return Presentation(
            kind, status, t("in ", "dans ") + shortDuration(minutes, french),
            status + t(". Due in ", ". Échéance dans ") + spokenDuration(minutes, french) + ".",
            if (remaining == 60_000L) 1L else delay.takeIf { it != 0L } ?: 60_000L
        )
    }

    /** The moment plus injected wall-clock/time zone used to paint one presentation set. */
    data class PaintedTiming(
        val paintedAtMillis: Long,
        val zone: ZoneId,
        val nextChangeDelayMillis: Long
    ) {
        init {
            // Every delay from present is between 1 and 60_000 ms, so the minimum built by
            // paintedTiming passes this check.
            require(nextChangeDelayMillis in 1L..60_000L)
        }

        /**
         * Returns how long the current painted labels remain accurate, or 0 when they must be
         * repainted now: the zone changed, the clock went backwards, or the delay has elapsed.
         */
        fun delayFrom(schedulingAtMillis: Long, currentZone: ZoneId): Long =
            when {
                currentZone != zone -> 0L
                else -> runCatching {
                    // Overflow falls back to an immediate repaint.
                    val elapsed = Math.subtractExact(schedulingAtMillis, paintedAtMillis)
                    // Negative elapsed time means the clock went backwards, which forces a
                    // repaint.
                    if (elapsed in 0 until nextChangeDelayMillis) nextChangeDelayMillis - elapsed
                    else 0L
                }.getOrDefault(0L)
            }
    }

    /**
     * One coherent snapshot of many countdown labels and the next repaint deadline.
     *
     * @return the painting time and zone with the shortest delay until any label changes,
     * or one minute when there are no reminders.
     */
    fun paintedTiming(reminders: List<Reminder>, now: Long, zone: ZoneId): PaintedTiming {
        var nextUpdate: Long? = null
        for (reminder in reminders) {
            val delay = present(reminder, now, zone).nextChangeDelayMillis
            if (nextUpdate == null || delay < nextUpdate) nextUpdate = delay
        }
        // An empty list repaints after one minute.
        return PaintedTiming(now, zone, nextUpdate ?: 60_000L)
    }

    enum class Kind { UPCOMING, SNOOZED, DUE, OVERDUE, INACTIVE }

    // Saturates at Long.MAX_VALUE on overflow.
    private fun positiveDistance(later: Long, earlier: Long): Long =
        runCatching { Math.subtractExact(later, earlier) }.getOrDefault(Long.MAX_VALUE)

    private fun shortDuration(minutes: Long, french: Boolean = false): String = when {
        // French keeps "min" for every count; English uses "min" only for 1.
        minutes < 60 -> "$minutes ${if (french || minutes == 1L) "min" else "mins"}"
        minutes < 24 * 60 -> {
            val h = minutes / 60
            val m = minutes % 60
            "${h}h${if (m == 0L) "" else " ${m}m"}"
        }
        else -> {
            // Example: 1_500 minutes gives 1 day 1h; leftover minutes are dropped once the count
            // reaches a day.
            val d = minutes / (24 * 60)
            val h = (minutes % (24 * 60)) / 60
            val dayUnit = if (french) (if (d == 1L) "jour" else "jours") else (if (d == 1L) "day" else "days")
            "$d $dayUnit${if (h == 0L) "" else " ${h}h"}"
        }
    }

    private fun spokenUnits(french: Boolean, value: Long, name: String): String {
        val label = if (french) {
            when (name) {
                "hour" -> "heure"
                "day" -> "jour"
                else -> name
            }
        } else name
        // French plurals also take a trailing "s": "heures", "jours", "minutes".
        return "$value $label${if (value == 1L) "" else "s"}"
    }

    private fun spokenDuration(minutes: Long, french: Boolean = false): String {
        fun units(value: Long, name: String) = spokenUnits(french, value, name)
        return when {
            minutes < 60 -> units(minutes, "minute")
            minutes < 24 * 60 -> {
                val hours = minutes / 60
                val rest = minutes % 60
                units(hours, "hour") + if (rest == 0L) "" else
                    (if (french) " et " else " and ") + units(rest, "minute")
            }
            else -> {
                val days = minutes / (24 * 60)
                val hours = (minutes % (24 * 60)) / 60
                units(days, "day") + if (hours == 0L) "" else
                    (if (french) " et " else " and ") + units(hours, "hour")
            }
        }
    }
}
