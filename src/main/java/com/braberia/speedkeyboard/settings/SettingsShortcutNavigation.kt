package com.braberia.speedkeyboard.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.ResultReceiver

/**
 * Shared shortcut semantics for the settings Activity opened from the keyboard (and Learn Speed, whose
 * intent is this one with its class set).
 */
object SettingsShortcutNavigation {
    private const val FROM_KEYBOARD = "com.braberia.speedkeyboard.settings.FROM_SHORTCUT"
    private const val RETURN_RECEIVER = "com.braberia.speedkeyboard.settings.RETURN_RECEIVER"

    /**
     * NEW_TASK together with MULTIPLE_TASK always starts a separate task, kept out of recents.
     */
    private const val FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS

    fun fromKeyboard(context: Context, receiver: ResultReceiver? = null): Intent =
        Intent(context, SettingsActivity::class.java).addFlags(FLAGS)
            .putExtra(FROM_KEYBOARD, true)
            .apply { if (receiver != null) putExtra(RETURN_RECEIVER, receiver) }

    /**
     * True only for the root of a task launched by fromKeyboard(): the marker extra and all three
     * flags must be present.
     */
    fun removeTemporaryTask(intent: Intent, isTaskRoot: Boolean): Boolean =
        isTaskRoot && intent.getBooleanExtra(FROM_KEYBOARD, false) &&
            intent.flags.and(FLAGS) == FLAGS

    /**
     * Notifies the return receiver, once, when this Activity is the root of a task
     * started from the keyboard shortcut. Other launches are left untouched.
     */
    fun returningToKeyboard(intent: Intent, isTaskRoot: Boolean) {
        if (!removeTemporaryTask(intent, isTaskRoot)) return
        val receiver = intent.getParcelableExtra<ResultReceiver>(RETURN_RECEIVER)
        // The extra is removed before sending, so repeated calls on the same intent find no
        // receiver and it is notified at most once.
        intent.removeExtra(RETURN_RECEIVER)
        receiver?.send(Activity.RESULT_FIRST_USER, null)
    }
}
