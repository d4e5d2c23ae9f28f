/*
 * Picks which notification channel id a reminder should post to.
 */
package com.braberia.speedkeyboard.reminders

object ReminderTonePolicy {
    fun route(
        legacySilent: Boolean,
        selectedId: String?,
        selectedBlocked: Boolean
    ): String? = when {
        // A blocked selected channel is still returned instead of the fallback.
        selectedId != null && selectedBlocked -> selectedId
        // A silent legacy channel, or having no selection, routes to the shared local_reminders
        // channel.
        legacySilent || selectedId == null -> "local_reminders"
        else -> selectedId
    }

    fun legacyIsSilent(importance: Int, hasSound: Boolean): Boolean =
        importance < 3 || !hasSound
}
