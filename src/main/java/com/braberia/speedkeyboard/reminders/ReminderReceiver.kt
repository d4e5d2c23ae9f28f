package com.braberia.speedkeyboard.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the reminder wake alarm. Only the alarm armed by the latest refresh is accepted; it
 * posts what is due and arms the next alarm. refresh records its own failures.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runCatching {
            val scheduler = ReminderScheduler(context)
            if (scheduler.accepts(intent)) scheduler.refresh()
        }
    }
}
