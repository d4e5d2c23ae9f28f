/*
 * Builds notification text for the reminders due at a given moment, or returns null when none are
 * due. Due reminders are sorted by due time and then by id. A single reminder gets its own title
 * and details. Several reminders get a count title, a two-title summary and an expanded list
 * capped at five entries. The private details helper formats each entry's time in the caller's
 * zone and locale.
 */
package com.braberia.speedkeyboard.reminders

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

internal data class ReminderNotificationContent(
    val title: String,
    val text: String,
    val expandedText: String,
    val count: Int,
) {
    companion object {
        private const val MAX_SHOWN = 5

        fun from(
            items: List<Reminder>,
            now: Long,
            zone: ZoneId = ZoneId.systemDefault(),
            locale: Locale = Locale.getDefault(),
        ): ReminderNotificationContent? {
            // The id tiebreak keeps the order of reminders with equal due times independent of the
            // input list order.
            val due = items.filter { it.isDue(now, zone) }
                .sortedWith(compareBy({ it.dueAt(zone) }, { it.id }))
            if (due.isEmpty()) return null
            val formatter = DateTimeFormatter
                .ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                .withLocale(locale)
            if (due.size == 1) {
                val reminder = due.single()
                val details = details(zone, formatter, reminder)
                return ReminderNotificationContent(
                    title = reminder.title,
                    text = details,
                    expandedText = "${reminder.title}\n$details\nOpen to snooze or dismiss.",
                    count = 1,
                )
            }
            val shown = due.take(MAX_SHOWN)
            val hidden = due.size - shown.size
            // Example: with due titles A, B, C and D the summary is "A · B · +2 more"; with
            // exactly two due it is just "A · B".
            val summary = due.take(2).joinToString(" \u00b7 ") { it.title }.let { first ->
                if (due.size > 2) "$first \u00b7 +${due.size - 2} more" else first
            }
            val expanded = buildString {
                append(
                    shown.joinToString("\n\n") { reminder ->
                        "${reminder.title}\n${details(zone, formatter, reminder)}"
                    },
                )
                // With seven reminders due, five are listed and this line adds "+2 more
                // reminders".
                if (hidden > 0) append("\n\n+$hidden more reminders")
                append("\n\nOpen to snooze or dismiss.")
            }
            return ReminderNotificationContent(
                title = "${due.size} reminders due",
                text = summary,
                expandedText = expanded,
                count = due.size,
            )
        }

        private fun details(zone: ZoneId, formatter: DateTimeFormatter, reminder: Reminder): String {
            val due = Instant.ofEpochMilli(reminder.dueAt(zone)).atZone(zone).format(formatter)
            // This when has no else branch, so adding a ReminderRepeat value requires adding a
            // label here.
            val repeat = when (reminder.repeat) {
                ReminderRepeat.ONCE -> "Once"
                ReminderRepeat.HOURLY -> "Hourly"
                ReminderRepeat.DAILY -> "Daily"
                ReminderRepeat.WEEKLY -> "Weekly"
                ReminderRepeat.MONTHLY -> "Monthly"
            }
            // The prefix depends only on whether snoozedUntil is set; the shown time comes from
            // dueAt(zone) in both cases.
            val prefix = if (reminder.snoozedUntil != null) "Snoozed until" else "Due"
            return "$prefix $due \u00b7 $repeat"
        }
    }
}
