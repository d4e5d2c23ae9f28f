/*
 * Keys due reminder occurrences by id, time and snooze; an alert posts when any key is new or one
 * is still active.
 */
package com.braberia.speedkeyboard.reminders

object ReminderAlertPolicy {
    fun occurrences(items: List<Reminder>, now: Long): Set<String> =
        items.filter { it.isDue(now) }.map {
            "${it.id}|${it.localTime}|${it.snoozedUntil ?: ""}"
        }.toSet()

    fun shouldPost(hasNew: Boolean, active: Boolean): Boolean = hasNew || active
    fun hasNew(current: Set<String>, previous: Set<String>): Boolean = current.any { it !in previous }
}
