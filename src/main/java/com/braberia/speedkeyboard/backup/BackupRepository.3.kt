package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.settings.SettingsStore

class BackupRepository(
    private val settings: SettingsStore,
    private val journal: BackupJournal,
) {
    private var scheduleRefresh: () -> Unit = {}

    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }

    enum class OutcomeStatus { APPLIED, UNCHANGED, ROLLED_BACK, FAILED, CONFLICT }

    // Deletes background images that a journaled settings change introduced and that no current or previous profile still references.
    private fun cleanupBackgrounds(changes: List<BackupJournal.Change>): List<String> = try {
        val protectedNames = settings.transferSnapshot().configuration.profiles.map { it.appearance.backgroundImage }.toSet() +
            settings.transferPreviousBackgrounds()
        changes.filter { it.category == Category.SETTINGS.name }.forEach { change ->
            val before = BackupFormat.decodeSettings(change.before).value.configuration.profiles.map { it.appearance.backgroundImage }.toSet()
            val after = BackupFormat.decodeSettings(change.after).value.configuration.profiles.map { it.appearance.backgroundImage }.toSet()
            (after - before - protectedNames).filter(String::isNotEmpty).forEach { name ->
                val file = safeBackground(name)
                // A file that is already missing counts as success; a failed delete throws into
                // the retry warning.
                check(!file.exists() || file.delete())
            }
        }
        emptyList()
    } catch (_: Exception) {
        listOf("Current records were kept. Unreferenced background cleanup needs a retry.")
    }

    private fun finishScheduling(result: RestoreResult): RestoreResult {
        // Scheduling is refreshed only when reminders took part, and a failure becomes a warning
        // without undoing saved records.
        if (!result.outcomes.containsKey(Category.REMINDERS)) return result
        return try {
            scheduleRefresh()
            result
        } catch (_: Exception) {
            result.copy(warnings = result.warnings + "Records are saved, but reminder scheduling could not be refreshed. Open Reminders to retry.")
        }
    }

    // Rolls back an interrupted restore from the journal; categories changed since the restore are left untouched.
    private fun recoverLocked(notes: NotepadRepository.TransferSession): RestoreResult {
        if (!journal.exists()) return try {
            cleanupOwnedAssets()
            RestoreResult(emptyMap(), emptyList(), false)
        } catch (_: Exception) {
            RestoreResult(emptyMap(), listOf("Interrupted transfer asset cleanup needs a retry."), true, false)
        }
        val changes = try { journal.read() } catch (_: Exception) {
            return RestoreResult(
                emptyMap(),
                listOf("Recovery data is unreadable. No records were changed; keep the app installed and retain the backup file."),
                true,
            )
        }
        val outcomes = linkedMapOf<Category, CategoryOutcome>()
        // Undo runs newest-first, so a category journaled more than once ends at its oldest
        // "before" state, and its outcome is the one from the oldest change.
        changes.asReversed().forEach { change ->
            val category = Category.valueOf(change.category)
            try {
                val actual = stateNow(category, notes)
                when {
                    actual.contentEquals(change.before) -> outcomes[category] = CategoryOutcome(OutcomeStatus.UNCHANGED, 0, "Original data is intact")
                    // Matching neither snapshot means the category changed after the restore, so
                    // it is reported and not overwritten.
                    !actual.contentEquals(change.after) -> outcomes[category] = CategoryOutcome(OutcomeStatus.CONFLICT, 0, "Changed since restore; left untouched. Safety copy retained")
                    else -> {
                        apply(category, change.before, notes)
                        // The state is read back after applying, so a write that did not stick is
                        // reported as FAILED, not ROLLED_BACK.
                        if (!stateNow(category, notes).contentEquals(change.before)) throw IllegalStateException("Check failed.")
                        outcomes[category] = CategoryOutcome(OutcomeStatus.ROLLED_BACK, 0, "Original data recovered")
                    }
                }
            } catch (_: Exception) {
                outcomes[category] = CategoryOutcome(OutcomeStatus.FAILED, 0, "Recovery could not be verified; safety copy retained")
            }
        }
        val unresolved = outcomes.values.any { it.status == OutcomeStatus.CONFLICT || it.status == OutcomeStatus.FAILED }
        val warnings = mutableListOf<String>()
        var pending = unresolved
        // The journal is cleared only when every category resolved; otherwise it stays for a retry
        // and the result is marked pending.
        if (!unresolved) try {
            journal.clear()
            warnings += cleanupImages()
            warnings += cleanupBackgrounds(changes)
        } catch (_: Exception) {
            pending = true
            warnings += "Records recovered, but the safety copy could not be removed. Retry recovery."
        }
        return RestoreResult(outcomes, warnings, pending, false)
    }

}
