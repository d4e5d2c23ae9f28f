/*
 * Enumerates the three reasons a reminder can be inactive.
 */
package com.braberia.speedkeyboard.reminders

enum class ReminderInactiveReason {
    LEGACY,
    PAUSED,
    COMPLETED,
}
