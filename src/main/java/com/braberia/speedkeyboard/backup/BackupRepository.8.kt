package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.core.ClipboardRetention
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import com.braberia.speedkeyboard.reminders.Reminder
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SettingsStore
import java.util.concurrent.atomic.AtomicBoolean

class BackupRepository(
    private val reminders: ReminderStore,
    private val settings: SettingsStore
) {
    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }
    enum class OutcomeStatus { APPLIED, UNCHANGED, ROLLED_BACK, FAILED, CONFLICT }

    data class Inventory(
        val counts: Map<Category, Int>,
        val imageCount: Int
    )

    private data class Local(
        val notes: NotepadSnapshot?,
        val clips: List<SavedClip>,
        val reminders: List<Reminder>,
        val settings: AppSettings
    )

    /**
     * Every field defaults to null or empty, so a payload can carry any subset of categories.
     */
    data class Payload(
        val notes: NotepadSnapshot? = null,
        val clips: List<SavedClip>? = null,
        val reminders: List<Reminder>? = null,
        val settings: BackupFormat.SettingsPayload? = null,
        val assets: Map<String, ByteArray> = emptyMap()
    )

    class Preview(
        val createdAt: Long,
        val sourceVersion: String,
        val counts: Map<Category, Int>,
        val conflicts: Map<Category, Int>,
        val warnings: List<String>,
        val categories: Set<Category>,
        internal val owner: String,
        internal val payload: Payload,
        internal val baseline: Map<Category, ByteArray>,
        internal val clipboardCapacity: Int,
        internal val clipboardRetention: ClipboardRetention,
        internal val used: AtomicBoolean = AtomicBoolean(false)
    ) : AutoCloseable {
        // Marks the preview as consumed and wipes the buffered asset and baseline bytes.
        override fun close() {
            // The flag is set before wiping, so a caller checking used sees the preview as
            // consumed before its bytes become zeros. Calling close again is harmless.
            used.set(true)
            // fill(0) zeroes the arrays in place, so any other holder of these same arrays also
            // sees zeros.
            payload.assets.values.forEach { it.fill(0) }
            baseline.values.forEach { it.fill(0) }
        }
    }

    data class RecoveryStatus(
        val pending: Boolean,
        val message: String,
        val categories: Set<Category>
    )

    data class Selection(
        val categories: Set<Category>,
        val includeImages: Boolean = false
    )

    data class RestoreResult(
        val outcomes: Map<Category, CategoryOutcome>,
        val warnings: List<String>,
        val recoveryRequired: Boolean,
        val completed: Boolean = true
    ) {
        /**
         * True only if the restore completed, needs no recovery, and every outcome is APPLIED or
         * UNCHANGED; an empty outcome map still counts as successful.
         */
        val successful: Boolean
            get() = completed && !recoveryRequired &&
                outcomes.values.all { it.status == OutcomeStatus.APPLIED || it.status == OutcomeStatus.UNCHANGED }
    }
}
