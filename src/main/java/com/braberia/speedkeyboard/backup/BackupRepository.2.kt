package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import java.io.File

class BackupRepository(
    private val clipboard: ClipboardHistory,
    private val images: ClipboardImageStore,
    private val journal: BackupJournal,
    private val identity: String,
    private var fault: (String) -> Unit = {},
) {
    enum class Category {
        NOTES,
        CLIPBOARD,
        REMINDERS,
        SETTINGS,
        WORDS,
        MACROS,
        PHRASES,
        PRACTICE,
    }

    enum class OutcomeStatus {
        APPLIED,
        UNCHANGED,
        ROLLED_BACK,
        FAILED,
        CONFLICT,
    }

    /**
     * Applies a selected preview. The full target state is journalled before
     * any destination changes.
     */
    fun restore(
        preview: Preview,
        selection: Selection,
        replace: Set<Category>,
    ): RestoreResult {
        requireSelection(selection)
        require(preview.owner == identity &&
            preview.categories.containsAll(selection.categories)
        ) { "Open a fresh restore preview" }
        require(selection.categories.containsAll(replace))
        // The preview is marked used before the lock and before any other checks, so a rejected
        // attempt still uses it up and needs a fresh preview.
        check(preview.used.compareAndSet(false, true)) {
            "This preview has already been used. Open the backup again"
        }

        val result = locked { transfer ->
            check(!journal.exists()) { "Resolve the interrupted restore first" }
            cleanupOwnedAssets()

            val currentLocal = local(transfer, selection.categories)
            // Each selected category must still digest to the baseline the preview recorded.
            // Otherwise the plan could overwrite edits made after the preview.
            selection.categories.forEach { category ->
                if (!BackupJournal.digest(state(category, currentLocal))
                        .contentEquals(preview.baseline.getValue(category))
                ) {
                    throw IllegalStateException(
                        "Local data changed after preview. Open a fresh preview before restoring"
                    )
                }
            }
            // The preview recorded the clipboard limits. If either limit has changed, the preview
            // no longer applies.
            if (Category.CLIPBOARD in selection.categories) {
                check(clipboard.retention() == preview.clipboardRetention) {
                    "Clipboard retention changed. Open a fresh preview"
                }
                check(clipboard.capacity() == preview.clipboardCapacity) {
                    "Clipboard capacity changed. Open a fresh preview"
                }
            }

            val staged = mutableListOf<ClipboardImageStore.Staged>()
            val pendingBackgrounds = mutableListOf<File>()
            try {
                val prepared = prepareAssets(
                    preview.payload,
                    currentLocal,
                    selection,
                    replace,
                    staged,
                    pendingBackgrounds,
                )
                val planned = plan(
                    currentLocal,
                    prepared,
                    selection,
                    replace,
                    System.currentTimeMillis(),
                )
                // Sorting by name gives a fixed order for the journal, for writing, and for the
                // outcome map.
                val changes = selection.categories.sortedBy { it.name }.map { category ->
                    BackupJournal.Change(
                        category = category.name,
                        before = state(category, currentLocal),
                        after = state(category, planned),
                    )
                }
                // Only categories that really differ are journalled. If none differ, the method
                // returns before writing a journal, and the finally block discards the staged
                // images.
                val actualChanges = changes.filterNot { it.before.contentEquals(it.after) }
                if (actualChanges.isEmpty()) {
                    return@locked RestoreResult(
                        changes.associate { change ->
                            val category = Category.valueOf(change.category)
                            category to CategoryOutcome(
                                OutcomeStatus.UNCHANGED,
                                count(category, planned),
                                "No change needed",
                            )
                        },
                        emptyList(),
                        false,
                    )
                }
                // The full set of before/after states is written before any image is published or
                // any category is touched, so recovery can always return to a known state.
                journal.write(actualChanges)
                fault("after-journal")
                // Staged images are published after the journal exists and before any category is
                // written, so restored clipboard entries can find their blobs.
                staged.forEach(images::publish)
                val outcomes = linkedMapOf<Category, CategoryOutcome>()
                changes.forEach { change ->
                    val category = Category.valueOf(change.category)
                    if (change.before.contentEquals(change.after)) {
                        outcomes[category] = CategoryOutcome(
                            OutcomeStatus.UNCHANGED, count(category, planned), "No change needed"
                        )
                        return@forEach
                    }
                    fault("before-write:${category.name}")
                    apply(category, change.after, transfer)
                    fault("after-write:${category.name}")
                    // This reads back what was saved. A mismatch throws, and the catch block then
                    // runs journal-based recovery.
                    if (!stateNow(category, transfer).contentEquals(change.after)) {
                        throw IllegalStateException("The saved category could not be verified")
                    }
                    val note = if (category == Category.REMINDERS) {
                        "Restored paused; review before enabling"
                    } else {
                        "Restored"
                    }
                    outcomes[category] = CategoryOutcome(
                        OutcomeStatus.APPLIED, count(category, planned), note
                    )
                }
                // The journal is cleared only after every changed category has been written and
                // read back to match.
                journal.clear()
                val warnings = cleanupImages()
                RestoreResult(
                    categoryOutcomes = outcomes,
                    warnings = warnings,
                    rescheduleReminders = false,
                )
            } catch (error: Exception) {
                // With no journal, nothing was published or written yet, so the original error is
                // rethrown instead of running recovery.
                if (!journal.exists()) throw error
                recoverLocked(transfer).let { recovered ->
                    recovered.copy(
                        warnings = listOf(
                            "Restore did not finish. Each category's recovery result is shown below."
                        ) + recovered.warnings,
                        schedulingFailed = false,
                    )
                }
            } finally {
                // Discard failures are swallowed so they do not replace the result or the original
                // error.
                staged.forEach { runCatching { images.discard(it) } }
                // Owned assets are left in place while a journal remains.
                if (!journal.exists()) runCatching { cleanupOwnedAssets() }
            }
        }
        return finishScheduling(result)
    }

    fun recoveryStatus(): RecoveryStatus = locked {
        if (!journal.exists()) {
            try {
                cleanupOwnedAssets()
                RecoveryStatus(false, "No interrupted restore", emptySet())
            } catch (_: Exception) {
                RecoveryStatus(
                    true,
                    "Interrupted transfer assets need cleanup before another restore.",
                    emptySet(),
                )
            }
        } else {
            try {
                RecoveryStatus(
                    true,
                    "An interrupted restore has a local safety copy. Recover it before importing another backup.",
                    journal.categories().map(Category::valueOf).toSet(),
                )
            } catch (_: Exception) {
                RecoveryStatus(
                    true,
                    "Recovery data is unreadable. Existing records have not been changed. Keep the app installed and retain your backup file.",
                    emptySet(),
                )
            }
        }
    }

    fun recover(): RestoreResult = finishScheduling(locked { transfer -> recoverLocked(transfer) })

    /**
     * Abandons an interrupted restore: keeps the current local data, removes the
     * journal and cleans up unreferenced assets.
     */
    fun discardRecoveryKeepingCurrentData(): RestoreResult = locked {
        if (!journal.exists()) {
            cleanupOwnedAssets()
            return@locked RestoreResult(emptyMap(), emptyList(), false)
        }
        // An unreadable journal gives null changes. The outcome map is then empty, background
        // cleanup is skipped, and the journal is still cleared.
        val changes = runCatching { journal.read() }.getOrNull()
        val categories = changes?.map { Category.valueOf(it.category) }?.toSet().orEmpty()
        // The journal is cleared before the image sweep, so a failed sweep only adds a warning and
        // does not leave the interrupted restore pending.
        journal.clear()
        val warnings = mutableListOf<String>()
        try {
            // Only blobs referenced by the current clipboard entries survive the sweep.
            images.sweep(
                clipboard.transferSnapshot().mapNotNull { it.image?.blobId }.toSet()
            )
            cleanupOwnedAssets()
        } catch (_: Exception) {
            warnings += "Current records were kept. Unreferenced image cleanup needs a retry."
        }
        changes?.let { warnings += cleanupBackgrounds(it) }
        RestoreResult(
            categoryOutcomes = categories.associateWith {
                CategoryOutcome(
                    OutcomeStatus.UNCHANGED,
                    0,
                    "Current data kept; local safety copy removed",
                )
            },
            warnings = warnings,
            rescheduleReminders = false,
        )
    }

    companion object
}
