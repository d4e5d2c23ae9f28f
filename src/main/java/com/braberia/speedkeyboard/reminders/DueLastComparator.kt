/*
 * Puts due reminders before ones not yet due, because compareValues orders false before true.
 */
package com.braberia.speedkeyboard.reminders

import java.time.ZoneId

class DueLastComparator(
    private val now: Long,
    private val zone: ZoneId
) : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder) =
        compareValues(!a.isDue(now, zone), !b.isDue(now, zone))
}
