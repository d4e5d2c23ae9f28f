/*
 * Orders repeat modes by an explicit rank from ONCE up to MONTHLY, so the order does not depend on
 * how the enum is declared.
 */
package com.braberia.speedkeyboard.reminders

class ReminderRepeatOrder : Comparator<ReminderRepeat> {
    override fun compare(a: ReminderRepeat, b: ReminderRepeat) = rank(a).compareTo(rank(b))
    /**
     * This when must cover every ReminderRepeat, so adding a new mode needs a rank here.
     */
    private fun rank(repeat: ReminderRepeat): Int = when (repeat) {
        ReminderRepeat.ONCE -> 0
        ReminderRepeat.HOURLY -> 1
        ReminderRepeat.DAILY -> 2
        ReminderRepeat.WEEKLY -> 3
        ReminderRepeat.MONTHLY -> 4
    }
}
