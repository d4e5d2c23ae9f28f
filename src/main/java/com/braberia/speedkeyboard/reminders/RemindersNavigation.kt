/*
 * Builds the intent that opens RemindersActivity from the keyboard and handles the return trip.
 * Extras on that intent mark the launch as coming from the keyboard and can carry a receiver to
 * notify.
 */
package com.braberia.speedkeyboard.reminders

import android.content.Context
import android.content.Intent
import android.os.ResultReceiver

object RemindersNavigation {
    private const val FROM_KEYBOARD = "com.braberia.speedkeyboard.reminders.FROM_KEYBOARD"
    private const val RETURN_RECEIVER = "com.braberia.speedkeyboard.reminders.RETURN_RECEIVER"
    /**
     * These flags start the activity in a separate task that stays out of Recents.
     * removeTemporaryTask checks for the same set.
     */
    private const val KEYBOARD_FLAGS =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

    fun fromKeyboard(context: Context, returnReceiver: ResultReceiver? = null): Intent =
        Intent(context, RemindersActivity::class.java)
            .addFlags(KEYBOARD_FLAGS)
            .putExtra(FROM_KEYBOARD, true)
            .apply { returnReceiver?.let { putExtra(RETURN_RECEIVER, it) } }

    /**
     * Only sends the notification when the launch qualifies as a temporary task. The receiver is
     * removed from the intent before code 1 is sent, so it is sent at most once for that intent.
     */
    fun returningToKeyboard(intent: Intent, isTaskRoot: Boolean) {
        if (!removeTemporaryTask(intent, isTaskRoot)) return
        val receiver = intent.getParcelableExtra<ResultReceiver>(RETURN_RECEIVER)
        intent.removeExtra(RETURN_RECEIVER)
        receiver?.send(1, null)
    }

    /**
     * True only when the activity is its task's root, the keyboard extra is set, and the masked
     * flags equal KEYBOARD_FLAGS.
     */
    fun removeTemporaryTask(intent: Intent, isTaskRoot: Boolean) =
        isTaskRoot && intent.getBooleanExtra(FROM_KEYBOARD, false) &&
            (intent.flags and 0x18800000) == KEYBOARD_FLAGS
}
