/*
 * Orders reminders by the base comparator and uses due time in the given zone only to break ties.
 */
package com.braberia.speedkeyboard.reminders

import java.time.ZoneId

class DueAtComparator(
    private val base: Comparator<Reminder>,
    private val zone: ZoneId
) : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int =
        base.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.dueAt(zone), b.dueAt(zone))
}
