/*
 * Orders reminders by the base comparator, then puts enabled reminders before disabled ones on
 * ties.
 */
package com.braberia.speedkeyboard.reminders

class EnabledLastComparator(private val base: Comparator<Reminder>) : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int =
        base.compare(a, b).takeIf { it != 0 }
            ?: compareValues(!a.enabled, !b.enabled)
}
