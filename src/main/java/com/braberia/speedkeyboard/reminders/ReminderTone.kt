/*
 * Lists the reminder tones, each with a lookup key, a display label and a resource name.
 */
package com.braberia.speedkeyboard.reminders

enum class ReminderTone(val key: String, val label: String, val resource: String) {
    SOFT("soft", "Soft beep", "reminder_soft_v1"),
    DOUBLE("double", "Double beep", "reminder_double_v1"),
    CHIME("chime", "Gentle chime", "reminder_chime_v1"),
    SOFT_BELLS("soft_bells", "Soft bells · 3s", "reminder_soft_bells_v1"),
    WARM_MARIMBA("warm_marimba", "Warm marimba · 4s", "reminder_warm_marimba_v1"),
    CALM_RISE("calm_rise", "Calm rise · 5s", "reminder_calm_rise_v1");

    /**
     * Each tone gets its own channel, for example SOFT gives local_reminders_soft_v1.
     */
    val channelId: String get() = "local_reminders_${key}_v1"

    companion object {
        /**
         * Returns null for a null key or for a key that matches no tone.
         */
        fun fromKey(key: String?): ReminderTone? =
            entries.firstOrNull { it.key == key }
    }
}
