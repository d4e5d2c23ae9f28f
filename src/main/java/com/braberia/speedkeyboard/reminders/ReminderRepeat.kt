/*
 * Enumerates reminder recurrence intervals; each is given a label in the notification details.
 */
package com.braberia.speedkeyboard.reminders

enum class ReminderRepeat {
    ONCE,
    DAILY,
    WEEKLY,
    MONTHLY,
    HOURLY,
}
