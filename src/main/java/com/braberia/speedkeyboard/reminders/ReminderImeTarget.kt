/*
 * Captures the editor field and client binder the keyboard is typing into as an immutable reminder
 * target, or refuses by returning null when the field cannot or should not be targeted.
 */
package com.braberia.speedkeyboard.reminders

import android.os.IBinder
import android.view.inputmethod.EditorInfo
import com.braberia.speedkeyboard.core.SessionPolicy

data class ReminderImeTarget(
    val client: IBinder,
    val packageName: String,
    val fieldId: Int,
    val fieldName: String?,
    val inputType: Int,
    val imeOptions: Int,
) {
    companion object {
        /**
         * Returns null if either argument or the package name is missing, the package is blank, or
         * inputType is 0; otherwise SessionPolicy judges sensitivity, with the fourth argument
         * fixed to false.
         */
        fun capture(info: EditorInfo?, client: IBinder?, privateMode: Boolean): ReminderImeTarget? {
            if (info == null || client == null) return null
            val packageName = info.packageName ?: return null
            if (packageName.isBlank() || info.inputType == 0) return null
            val policy = SessionPolicy.from(info.inputType, info.imeOptions, privateMode, false)
            // Sensitive fields and fields that opt out of personalized learning are never targeted.
            if (policy.sensitive || info.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING != 0) return null
            return ReminderImeTarget(client, packageName, info.fieldId, info.fieldName, info.inputType, info.imeOptions)
        }
    }
}
