/*
 * Copies keyboard data between the local stores and a FullBackupArchive, split into eight
 * categories. The archive holds JSON entries plus clipboard-image and background-image assets.
 * Export encodes the chosen categories. Preview decodes and validates an archive and fingerprints
 * local state. Restore checks those fingerprints, stages assets, plans the merged state, journals
 * every before and after encoding, then writes and verifies each category, rolling back from the
 * journal on failure. Every public operation runs through locked: off the main thread, holding the
 * notes transfer session and the clipboard, settings and reminder locks.
 */
package com.braberia.speedkeyboard.backup

import android.content.Context
import android.os.Looper
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.core.ClipboardRetention
import com.braberia.speedkeyboard.core.backup.FullBackupArchive
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.reminders.Reminder
import com.braberia.speedkeyboard.reminders.ReminderScheduler
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Each instance holds its own store objects and a random identity, and a Preview can only drive a
 * restore on the instance that produced it.
 */
class BackupRepository(context: Context) {
    /**
     * NOTES, CLIPBOARD and REMINDERS each have their own archive entry; the other five share
     * settings.json. Restore writes the selected categories in the alphabetical order of these
     * names, and recovery undoes them in reverse.
     */
    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }

    private val app = context.applicationContext
    private val clipboard = ClipboardHistory(app)
    private val images = ClipboardImageStore(app)
    private val reminders = ReminderStore(app)
    private val settings = SettingsStore(app)
    private val journal = BackupJournal(app)
    private val transferAssets = BackupTransferAssets(app)
    /**
     * Copied into every Preview as its owner and compared in restore, so a preview made by a
     * different BackupRepository instance is refused with "Open a fresh restore preview".
     */
    private val identity = UUID.randomUUID().toString()

    /** Fault hook; does nothing by default. */
    internal var fault: (String) -> Unit = {}

    /** Refreshes reminder scheduling and fails when the scheduler reports an issue. */
    internal var scheduleRefresh: () -> Unit = {
        ReminderScheduler(app).let { scheduler ->
            scheduler.refresh()
            // An issue still reported after refresh becomes an IllegalStateException, which
            // finishScheduling turns into a warning instead of failing the result.
            check(!scheduler.schedulingIssue()) { "Reminder scheduling refresh needs a retry" }
        }
    }

    /**
     * Notes are excluded from local() here because only their count is needed, and that comes
     * straight from the session. Clips that retention no longer keeps are dropped before both the
     * per-category count and the image count.
     */
    fun inventory(): Inventory = locked { notes ->
        val local = local(notes, Category.entries.toSet() - Category.NOTES)
        val liveClips = local.clips.filter { retained(it, System.currentTimeMillis()) }
        val counts = counts(local.copy(clips = liveClips)).toMutableMap()
        // The session count is a Long and is clamped into Int range, so 3,000,000,000 drafts would
        // be reported as 2,147,483,647.
        counts[Category.NOTES] = notes.count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        Inventory(counts.toMap(), liveClips.count { it.image != null })
    }

    /**
     * All selected categories are read while every transfer lock is held. The archive therefore
     * never mixes data from before and after a concurrent edit to one of the stores.
     */
    fun export(selection: Selection): FullBackupArchive {
        requireSelection(selection)
        return locked { notes ->
            val local = local(notes, selection.categories)
            val entries = LinkedHashMap<String, ByteArray>()
            // local() loads the notes snapshot whenever NOTES is selected, so the requireNotNull
            // here always has a value.
            if (Category.NOTES in selection.categories) entries["notes.json"] = BackupFormat.encodeNotes(requireNotNull(local.notes))
            if (Category.CLIPBOARD in selection.categories) {
                // Only retained clips are exported, and image clips only when includeImages is
                // set. Each exported image's original bytes go under images/<blobId>, and decode
                // later requires those entries to match the referenced images exactly.
                val exported = local.clips.filter { retained(it, System.currentTimeMillis()) && (selection.includeImages || it.image == null) }
                entries["clipboard.json"] = BackupFormat.encodeClips(exported)
                exported.mapNotNull { it.image }.forEach { entries["images/${it.blobId}"] = images.transferOriginal(it) }
            }
            if (Category.REMINDERS in selection.categories) entries["reminders.json"] = BackupFormat.encodeReminders(local.reminders)
            // The five settings-backed categories share one settings.json entry. encodeSettings
            // receives their names so it knows which parts are included.
            val configuredCategories = selection.categories intersect SETTINGS_CATEGORIES
            if (configuredCategories.isNotEmpty()) {
                entries["settings.json"] = BackupFormat.encodeSettings(local.settings, configuredCategories.map { it.name }.toSet())
                // Background files travel only with SETTINGS, not with WORDS, MACROS, PHRASES or
                // PRACTICE. An empty name means a profile has no background, and distinct() stores
                // a file shared by several profiles once.
                if (Category.SETTINGS in configuredCategories) local.settings.configuration.profiles.map { it.appearance.backgroundImage }.filter { it.isNotEmpty() }.distinct().forEach { name ->
                    // Background images are read with an 8 MiB bound.
                    val bytes = FileInputStream(safeBackground(name)).use { input -> readBytesBounded(input, 8_388_608) }
                    // The same JPEG validation that decode applies on import runs here, so an
                    // unreadable background fails the export rather than producing an archive that
                    // cannot be restored.
                    validateBackground(bytes); entries["backgrounds/$name"] = bytes
                }
            }
            // MAX_PAYLOAD equals the 63 MiB total that decode accepts. An export that passes this
            // check is therefore never rejected on import for total size.
            require(entries.values.sumOf { it.size.toLong() } <= MAX_PAYLOAD) { "Selected data exceeds the transfer size limit" }
            FullBackupArchive(System.currentTimeMillis(), sourceVersion(), entries)
        }
    }

    fun preview(archive: FullBackupArchive): Preview {
        // The archive is decoded and validated before the locks are taken. Only the comparison
        // with local data and the baseline digests run under them.
        backgroundThread()
        val payload = decode(archive)
        val selected = categories(payload)
        return try {
            locked { notes ->
                check(!journal.exists()) { "Resolve the interrupted restore before importing another backup" }
                val local = local(notes, selected)
                val warnings = mutableListOf<String>()
                // Clips are judged by the clipboard's current retention rules at preview time; the
                // count feeds the warning only, and plan filters again at restore time.
                val expired = payload.clips.orEmpty().count { !retained(it, System.currentTimeMillis()) }
                if (expired > 0) warnings += "$expired expired or future-dated unpinned clipboard items will be skipped; original retention times are kept."
                if (payload.reminders.orEmpty().isNotEmpty()) warnings += "Restored reminders are paused with new identities. Review each reminder before enabling alerts."
                if ("SETTINGS" in payload.settings?.categories.orEmpty()) warnings += "Merge keeps your current options and active profile, and adds imported profiles."
                val counts = payloadCounts(payload).toMutableMap()
                // The clipboard count is replaced with retained clips only, so it shows what a
                // restore would actually add. For example, 12 incoming clips with 3 expired
                // reports 9.
                if (payload.clips != null) counts[Category.CLIPBOARD] = payload.clips.count { retained(it, System.currentTimeMillis()) }
                val duplicates = duplicateCounts(local, payload)
                // duplicateCounts uses the same equivalence rules as plan, so this sum is the
                // number of items that Merge will skip.
                if (duplicates.values.sum() > 0) warnings += "${duplicates.values.sum()} identical items already exist and will be skipped in Merge. Differing versions are kept separately where possible; occupied phrase slots remain local."
                if (payload.clips != null) {
                    val existing = local.clips.filter { retained(it, System.currentTimeMillis()) }.size
                    val incoming = payload.clips.count { retained(it, System.currentTimeMillis()) }
                    // For example, 40 retained local clips plus 15 retained incoming clips against
                    // a capacity of 50 gives 55 > 50 and the warning. In that case plan rejects a
                    // merge rather than dropping clips.
                    if (existing + incoming > clipboard.capacity()) warnings += "Merging clipboard items may exceed capacity. Restore will stop rather than remove existing clips."
                }
                // The baseline holds one digest of the local encoding per selected category.
                // Restore recomputes and compares them, so any local edit between preview and
                // restore aborts the restore.
                Preview(archive.createdAt, archive.sourceVersion,
                    counts, conflicts(local, payload), warnings.toList(), selected,
                    identity, payload, selected.associateWith { BackupJournal.digest(state(it, local)) },
                    clipboard.capacity(), clipboard.retention())
            }
        } catch (thrown: Throwable) {
            // decode made private copies of the asset bytes; when no Preview is returned they are
            // zeroed here. Otherwise Preview.close wipes them.
            payload.assets.values.forEach { it.fill(0) }
            throw thrown
        }
    }


    /**
     * APPLIED and UNCHANGED are the statuses that RestoreResult.successful accepts. ROLLED_BACK,
     * CONFLICT and FAILED are only produced by recoverLocked.
     */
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
        // The selection may narrow the preview's categories but not add to them. Each category in
        // replace must also be selected; selected categories outside replace are merged.
        requireSelection(selection)
        require(preview.owner == identity &&
            preview.categories.containsAll(selection.categories)
        ) { "Open a fresh restore preview" }
        require(selection.categories.containsAll(replace))
        // The flag flips once, so a preview drives a single attempt even when that attempt fails.
        // Preview.close sets the same flag, so a closed preview is refused here as well.
        check(preview.used.compareAndSet(false, true)) {
            "This preview has already been used. Open the backup again"
        }

        val result = locked { transfer ->
            check(!journal.exists()) { "Resolve the interrupted restore first" }
            // With no journal present, leftover staged files from an earlier attempt are removed
            // before new ones are created.
            cleanupOwnedAssets()

            val currentLocal = local(transfer, selection.categories)
            // Each digest is recomputed from live data and compared with the preview's baseline.
            // Any difference means another writer changed the category after the preview was
            // built.
            selection.categories.forEach { category ->
                if (!BackupJournal.digest(state(category, currentLocal))
                        .contentEquals(preview.baseline.getValue(category))
                ) {
                    throw IllegalStateException(
                        "Local data changed after preview. Open a fresh preview before restoring"
                    )
                }
            }
            // Retention and capacity decide which clips plan keeps and whether the result fits.
            // The preview's counts and warnings were computed with the old values, so a change in
            // either invalidates it.
            if (Category.CLIPBOARD in selection.categories) {
                check(clipboard.retention() == preview.clipboardRetention) {
                    "Clipboard retention changed. Open a fresh preview"
                }
                check(clipboard.capacity() == preview.clipboardCapacity) {
                    "Clipboard capacity changed. Open a fresh preview"
                }
            }

            // These lists are filled by prepareAssets as files are created, so the finally block
            // can discard the staged images even when a later step throws.
            val staged = mutableListOf<ClipboardImageStore.Staged>()
            val pendingBackgrounds = mutableListOf<File>()
            try {
                // Assets are written before planning because plan's profile comparison reads the
                // newly named background files from disk.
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
                // Both encodings use the same state() function, so contentEquals on the pair tells
                // exactly whether a category would change.
                val changes = selection.categories.sortedBy { it.name }.map { category ->
                    BackupJournal.Change(
                        category = category.name,
                        before = state(category, currentLocal),
                        after = state(category, planned),
                    )
                }
                val actualChanges = changes.filterNot { it.before.contentEquals(it.after) }
                // When no category differs, no journal is written and no store is touched. The
                // return still passes through the finally block, which discards the staged images.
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
                // The journal holds every changed category's before and after encodings. It is
                // written before any image is published or any store is written, so every later
                // failure has a complete rollback source.
                journal.write(actualChanges)
                fault("after-journal")
                // Images are published before any category is applied, because apply for CLIPBOARD
                // requires each referenced original and thumbnail to exist already.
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
                    // Reading the category back from its store and comparing it byte for byte with
                    // the planned encoding catches a store that saved something other than what
                    // was asked.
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
                // The journal is removed only after every changed category has been written and
                // verified. Image cleanup failures after that point become warnings, not errors.
                journal.clear()
                val warnings = cleanupImages()
                RestoreResult(
                    outcomes = outcomes,
                    warnings = warnings,
                    recoveryRequired = false,
                )
            } catch (error: Exception) {
                // Without a journal, the failure happened before any store write (validation,
                // staging or planning), so the exception is simply rethrown.
                if (!journal.exists()) throw error
                // With a journal present, some categories may already be written, so they are
                // rolled back under the same locks. The result is marked incomplete.
                recoverLocked(transfer).let { recovered ->
                    recovered.copy(
                        warnings = listOf(
                            "Restore did not finish. Each category's recovery result is shown below."
                        ) + recovered.warnings,
                        completed = false,
                    )
                }
            } finally {
                // Every staged entry is discarded whether or not it was published, and errors here
                // are ignored so they cannot mask the result or the original exception.
                staged.forEach { runCatching { images.discard(it) } }
                // While a journal remains, the transfer asset record is left in place;
                // recoverLocked cleans it up once the journal is cleared.
                if (!journal.exists()) runCatching { cleanupOwnedAssets() }
            }
        }
        // The scheduler refresh runs after all transfer locks are released, and only when
        // reminders appear in the outcomes.
        return finishScheduling(result)
    }

    fun recoveryStatus(): RecoveryStatus = locked {
        if (!journal.exists()) {
            try {
                // With no journal present, leftover transfer assets are cleaned up now. If that
                // fails, the status still reports pending, because restore's own cleanup call
                // would fail the same way.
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

    /**
     * Rolls back an interrupted restore under the locks, then refreshes reminder scheduling if
     * reminders were involved.
     */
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
        // An unreadable journal yields null. It is still cleared, but the outcomes are empty and
        // background cleanup is skipped, because the journal's changes are unknown.
        val changes = runCatching { journal.read() }.getOrNull()
        val categories = changes?.map { Category.valueOf(it.category) }?.toSet().orEmpty()
        // The journal is cleared before cleanup, so a failing cleanup only adds a warning and
        // never leaves a restore pending.
        journal.clear()
        val warnings = mutableListOf<String>()
        try {
            // The sweep keeps only the blob ids that current clips still reference. Images staged
            // or published by the abandoned restore and no longer used are removed.
            images.sweep(
                clipboard.transferSnapshot().mapNotNull { it.image?.blobId }.toSet()
            )
            cleanupOwnedAssets()
        } catch (_: Exception) {
            warnings += "Current records were kept. Unreferenced image cleanup needs a retry."
        }
        changes?.let { warnings += cleanupBackgrounds(it) }
        RestoreResult(
            outcomes = categories.associateWith {
                CategoryOutcome(
                    OutcomeStatus.UNCHANGED,
                    0,
                    "Current data kept; local safety copy removed",
                )
            },
            warnings = warnings,
            recoveryRequired = false,
        )
    }



    // Deletes background images that a journaled settings change introduced and that no current or previous profile still references.
    private fun cleanupBackgrounds(changes: List<BackupJournal.Change>): List<String> = try {
        // The protected names are every background a current profile uses plus the ones settings
        // reports as previous. For example, if a change's before set is {"background-a.jpg"} and
        // its after set is {"background-a.jpg", "background-b.jpg"}, background-b.jpg is deleted
        // only when no protected name matches it.
        val protectedNames = settings.transferSnapshot().configuration.profiles.map { it.appearance.backgroundImage }.toSet() +
            settings.transferPreviousBackgrounds()
        changes.filter { it.category == Category.SETTINGS.name }.forEach { change ->
            val before = BackupFormat.decodeSettings(change.before).value.configuration.profiles.map { it.appearance.backgroundImage }.toSet()
            val after = BackupFormat.decodeSettings(change.after).value.configuration.profiles.map { it.appearance.backgroundImage }.toSet()
            (after - before - protectedNames).filter(String::isNotEmpty).forEach { name ->
                val file = safeBackground(name)
                // A file that exists but cannot be deleted fails the check. The catch below then
                // reports that cleanup needs a retry.
                check(!file.exists() || file.delete())
            }
        }
        emptyList()
    } catch (_: Exception) {
        listOf("Current records were kept. Unreferenced background cleanup needs a retry.")
    }

    /**
     * Applied only to results that include REMINDERS. A scheduler failure keeps the result's
     * records and status and only appends a warning.
     */
    private fun finishScheduling(result: RestoreResult): RestoreResult {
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
        // With no journal present there is nothing to roll back, only leftover assets to clean. A
        // cleanup failure reports recovery as still required and marks the result incomplete.
        if (!journal.exists()) return try {
            cleanupOwnedAssets()
            RestoreResult(emptyMap(), emptyList(), false)
        } catch (_: Exception) {
            RestoreResult(emptyMap(), listOf("Interrupted transfer asset cleanup needs a retry."), true, false)
        }
        // An unreadable journal stops recovery before any store is touched. Recovery stays
        // required, so the safety copy is kept for a later attempt.
        val changes = try { journal.read() } catch (_: Exception) {
            return RestoreResult(
                emptyMap(),
                listOf("Recovery data is unreadable. No records were changed; keep the app installed and retain the backup file."),
                true,
            )
        }
        val outcomes = linkedMapOf<Category, CategoryOutcome>()
        // Categories are undone in reverse of the order restore wrote them.
        changes.asReversed().forEach { change ->
            val category = Category.valueOf(change.category)
            try {
                // Three cases per category. If the live data equals the before encoding, the write
                // never happened. If it equals neither encoding, someone changed it after the
                // restore, so it is left alone. Only data that exactly matches the after encoding
                // is rolled back.
                val actual = stateNow(category, notes)
                when {
                    actual.contentEquals(change.before) -> outcomes[category] = CategoryOutcome(OutcomeStatus.UNCHANGED, 0, "Original data is intact")
                    !actual.contentEquals(change.after) -> outcomes[category] = CategoryOutcome(OutcomeStatus.CONFLICT, 0, "Changed since restore; left untouched. Safety copy retained")
                    else -> {
                        apply(category, change.before, notes)
                        // Rollback is verified the same way restore verified its writes. A
                        // mismatch is caught below and reported as FAILED.
                        if (!stateNow(category, notes).contentEquals(change.before)) throw IllegalStateException("Check failed.")
                        outcomes[category] = CategoryOutcome(OutcomeStatus.ROLLED_BACK, 0, "Original data recovered")
                    }
                }
            } catch (_: Exception) {
                outcomes[category] = CategoryOutcome(OutcomeStatus.FAILED, 0, "Recovery could not be verified; safety copy retained")
            }
        }
        // Any CONFLICT or FAILED outcome keeps the journal, so the safety copy remains for another
        // attempt or for discardRecoveryKeepingCurrentData.
        val unresolved = outcomes.values.any { it.status == OutcomeStatus.CONFLICT || it.status == OutcomeStatus.FAILED }
        val warnings = mutableListOf<String>()
        var pending = unresolved
        if (!unresolved) try {
            journal.clear()
            warnings += cleanupImages()
            warnings += cleanupBackgrounds(changes)
        } catch (_: Exception) {
            pending = true
            warnings += "Records recovered, but the safety copy could not be removed. Retry recovery."
        }
        // completed is always false here, so a recovery result never counts as successful even
        // when every category was rolled back.
        return RestoreResult(outcomes, warnings, pending, false)
    }


    // Merges the selected categories of an incoming backup into the local data, either
    // replacing or adding to each one, and checks the result against the size limits.
    private fun plan(current: Local, incoming: Payload, selection: Selection, replace: Set<Category>, now: Long): Local {
        // next starts as the current state, so categories that are not selected keep their local
        // values unchanged.
        var next = current
        if (Category.NOTES in selection.categories) {
            val local = requireNotNull(current.notes); val imported = requireNotNull(incoming.notes)
            val usedIds = local.drafts.map { it.id }.toMutableSet()
            // Drafts are compared with their ids blanked, so a draft identical in content to a
            // local one is skipped on merge even when its id differs.
            val existing = local.drafts.map { it.copy(id = "") }.toHashSet()
            val incomingDrafts = if (Category.NOTES in replace) imported.drafts else imported.drafts.filterNot { it.copy(id = "") in existing }
            // On replace every draft gets a new id. On merge a draft keeps its id unless the id is
            // already taken. For example, local ids {a, b} and incoming drafts a′ and c give a′ a
            // random id, while c stays c.
            val rekeyed = incomingDrafts.map { draft -> if (Category.NOTES in replace || !usedIds.add(draft.id)) draft.copy(id = UUID.randomUUID().toString()).also { usedIds.add(it.id) } else draft }
            // On replace, the active draft is the rekeyed draft at the position of the imported
            // active draft. On merge, the local active draft is kept and incoming drafts are
            // appended.
            val snapshot = if (Category.NOTES in replace) NotepadSnapshot(rekeyed[imported.drafts.indexOfFirst { it.id == imported.activeId }].id, rekeyed) else local.copy(drafts = local.drafts + rekeyed)
            next = next.copy(notes = snapshot)
        }
        if (Category.CLIPBOARD in selection.categories) {
            // Merge starts from retained local clips only, so local clips that have expired are
            // dropped from the planned list rather than kept.
            val base = (if (Category.CLIPBOARD in replace) emptyList() else current.clips.filter { retained(it, now) })
            val ids = base.map { it.id }.toMutableSet()
            // Incoming clips pass the same retention and image filters as at preview, then any
            // clip equivalent to one in the base is skipped.
            val additions = requireNotNull(incoming.clips).asSequence().filter { retained(it, now) && (selection.includeImages || it.image == null) }
                .filter { candidate -> base.none { old -> clipEquivalent(old, candidate) } }
                .map { clip -> if (ids.add(clip.id)) clip else if (clip.image == null) clip.copy(id = UUID.randomUUID().toString()).also { ids.add(it.id) } else error("An image identity unexpectedly collided") }
                .toList()
            // Incoming clips come first in the list, ahead of the retained local ones.
            val resulting = additions + base
            // For example, with capacity 50, 45 base clips and 8 additions give 53, and the whole
            // restore is refused before anything is journalled.
            require(resulting.size <= clipboard.capacity()) { "Clipboard capacity would be exceeded. Nothing was removed; increase capacity or change the selection" }
            BackupFormat.encodeClips(resulting)
            next = next.copy(clips = resulting)
        }
        if (Category.REMINDERS in selection.categories) {
            // Merge compares reminders by title, time, repeat rule and anchor day only, so a
            // reminder that differs only in id or other fields counts as a duplicate.
            val base = if (Category.REMINDERS in replace) emptyList() else current.reminders
            // Every imported reminder gets a fresh id; decodeReminders already returns it paused,
            // whatever state it was exported in.
            val additions = requireNotNull(incoming.reminders).filterNot { candidate -> base.any { reminderEquivalent(it, candidate) } }
                .map { it.copy(id = UUID.randomUUID().toString()) }
            val resulting = base + additions
            // The combined list may hold at most 100 reminders, whether replacing or merging.
            require(resulting.size <= 100) { "Reminder capacity would be exceeded; no reminders were removed" }
            next = next.copy(reminders = resulting)
        }
        val source = incoming.settings?.value
        val baseSettings = next.settings
        // sorted() uses declaration order, so the settings-backed categories are folded in the
        // order SETTINGS, WORDS, MACROS, PHRASES, PRACTICE, each step building on the previous
        // result.
        val settings = selection.categories.intersect(SETTINGS_CATEGORIES).sorted().fold(baseSettings) { acc, category ->
            val incomingSettings = requireNotNull(source)
            when (category) {
                // Replace takes the imported configuration and options wholesale. Merge keeps the
                // local configuration and options and only appends profiles that are not
                // equivalent, renaming any whose id is taken.
                Category.SETTINGS -> if (category in replace) acc.copy(configuration = incomingSettings.configuration, options = incomingSettings.options) else {
                    val ids = acc.configuration.profiles.map { it.id }.toMutableSet()
                    val added = incomingSettings.configuration.profiles.filterNot { candidate -> acc.configuration.profiles.any { profileEquivalent(it, candidate) } }
                        .map { if (ids.add(it.id)) it else it.copy(id = UUID.randomUUID().toString()).also { profile -> ids.add(profile.id) } }
                    acc.copy(configuration = acc.configuration.copy(profiles = acc.configuration.profiles + added))
                }
                // Merged words keep local order first, then new imported words; distinct() drops
                // repeats from either side.
                Category.WORDS -> acc.copy(personalWords = if (category in replace) incomingSettings.personalWords else (acc.personalWords + incomingSettings.personalWords).distinct())
                // Phrases merge slot by slot, reading the imported list at each local slot index.
                // For example, local ["", "hi"] and imported ["a", "b"] give ["a", "hi"], because
                // only empty local slots take the imported phrase.
                Category.PHRASES -> acc.copy(phrases = if (category in replace) incomingSettings.phrases else acc.phrases.indices.map { index -> if (acc.phrases[index].text.isEmpty()) incomingSettings.phrases[index] else acc.phrases[index] })
                // Practice records merge by id; when both sides have the same id, the local record
                // wins because it comes first.
                Category.PRACTICE -> acc.copy(practiceRecords = if (category in replace) incomingSettings.practiceRecords else (acc.practiceRecords + incomingSettings.practiceRecords).distinctBy { it.id })
                Category.MACROS -> if (category in replace) acc.copy(macros = incomingSettings.macros, macroUsage = incomingSettings.macroUsage) else {
                    val ids = acc.macros.map { it.id }.toMutableSet()
                    val incomingMacros = incomingSettings.macros.filterNot { candidate -> acc.macros.any { macroEquivalent(it, candidate) } }
                    val added = incomingMacros
                        .map { if (ids.add(it.id)) it else it.copy(id = UUID.randomUUID().toString()).also { macro -> ids.add(macro.id) } }
                    // Usage entries follow each imported macro to its final id. For example, an
                    // imported macro m1 that collides and becomes x carries m1's usage under x;
                    // macros skipped as duplicates bring no usage.
                    acc.copy(macros = acc.macros + added, macroUsage = acc.macroUsage + incomingMacros.zip(added).mapNotNull { (old, macro) -> incomingSettings.macroUsage[old.id]?.let { usage -> macro.id to usage } }.toMap())
                }
                else -> error("Unsupported settings category")
            }
        }
        // The combined settings are validated before planning continues, so an invalid merge fails
        // before the journal is written.
        settings.validate()
        next = next.copy(settings = settings)

        // Estimate the restore journal from both encoded snapshots of every selected
        // category plus a fixed overhead each, and refuse plans above the bound.
        var estimated = 0L
        // The estimate adds both encodings plus 128 bytes per selected category. For example, two
        // categories that each grow from 10,240 to 12,288 bytes estimate 2 × (10,240 + 12,288 +
        // 128) = 45,312 bytes, well under the 33,553,408-byte limit.
        for (category in selection.categories) estimated += state(category, current).size + state(category, next).size + 128L
        require(estimated <= 32L * 1024 * 1024 - 1024) { "A safe recovery snapshot exceeds the bounded transfer limit; restore fewer categories" }
        return next
    }


    /**
     * Returns a copy of the payload whose clips point at staged images and whose profiles point at
     * newly written background files. The staged and backgrounds lists are filled as side effects
     * so restore can discard them later.
     */
    private fun prepareAssets(
        source: Payload,
        current: Local,
        selection: Selection,
        replace: Set<Category>,
        staged: MutableList<ClipboardImageStore.Staged>,
        backgrounds: MutableList<File>
    ): Payload {
        var result = source
        if (Category.CLIPBOARD in selection.categories && selection.includeImages) {
            val clips = source.clips?.map { item ->
                var clip = item
                val image = clip.image
                // Only image clips that retention still keeps are considered; expired ones are
                // filtered out again in plan anyway.
                if (image != null && retained(clip, System.currentTimeMillis())) {
                    // When merging, clips that already exist locally keep their image and are not staged again.
                    val favorite = Category.CLIPBOARD in replace ||
                        !current.clips.any { clipEquivalent(it, clip) }
                    if (favorite) {
                        // Each staged original, thumbnail and image id is recorded with
                        // transferAssets, whose cleanup later receives the live blob ids. Staged
                        // files that end up unreferenced can therefore be found again.
                        val prepared = images.stageTransfer(
                            source.assets.getValue("images/${image.blobId}"),
                            image
                        ) { id, original, thumbnail ->
                            transferAssets.record(
                                "stage/${original.name}",
                                "stage/${thumbnail.name}",
                                "image/$id"
                            )
                        }
                        staged += prepared
                        // The clip takes the staged id and image description. plan's equivalence
                        // check ignores ids, so duplicate detection is unaffected.
                        clip = clip.copy(id = prepared.id, image = prepared.image)
                    }
                }
                clip
            }
            result = result.copy(clips = clips)
        }
        if (Category.SETTINGS in selection.categories) {
            val sourceSettings = requireNotNull(source.settings)
            val copied = hashMapOf<String, String>()
            val configuration = sourceSettings.value.configuration.copy(
                profiles = sourceSettings.value.configuration.profiles.map { profile ->
                    if (profile.appearance.backgroundImage.isEmpty()) return@map profile
                    // One file is written per distinct source background name. Profiles that
                    // shared a background in the archive still share the one new file.
                    val copy = copied.getOrPut(profile.appearance.backgroundImage) {
                        val name = "background-${UUID.randomUUID()}.jpg"
                        val target = safeBackground(name)
                        // A random name that already exists fails rather than overwriting a file.
                        check(!target.exists())
                        // The name is recorded before the file is created, so a failure mid-write
                        // still leaves the file listed for the transfer-asset cleanup.
                        transferAssets.record("background/$name")
                        val bytes = source.assets.getValue("backgrounds/${profile.appearance.backgroundImage}")
                        // AtomicFile writes to a side file; finishWrite commits it and failWrite
                        // removes the partial output, so the target never holds a half-written
                        // image.
                        val atomic = AtomicFile(target)
                        val stream = atomic.startWrite()
                        try {
                            stream.write(bytes)
                            atomic.finishWrite(stream)
                        } catch (e: Throwable) {
                            atomic.failWrite(stream)
                            throw e
                        }
                        backgrounds += target
                        name
                    }
                    profile.copy(appearance = profile.appearance.copy(backgroundImage = copy))
                }
            )
            result = result.copy(
                settings = sourceSettings.copy(value = sourceSettings.value.copy(configuration = configuration))
            )
        }
        return result
    }

    /**
     * Writes one category's encoded state into its store. Callers then reread it with stateNow to
     * verify the write.
     */
    private fun apply(
        category: Category,
        bytes: ByteArray,
        notes: NotepadRepository.TransferSession
    ) {
        when (category) {
            Category.NOTES -> {
                notes.replace(BackupFormat.decodeNotes(bytes))
            }
            Category.CLIPBOARD -> {
                val clips = BackupFormat.decodeClips(bytes)
                // Each referenced image must already have its original and thumbnail in place,
                // because restore publishes staged images first.
                clips.mapNotNull(SavedClip::image)
                    .forEach { image ->
                        images.transferOriginal(image)
                        check(images.thumbnail(image.blobId) != null)
                    }
                clipboard.transferReplace(clips)
            }
            Category.REMINDERS -> reminders.transferReplace(BackupFormat.decodeReminderState(bytes))
            else -> {
                val payload = BackupFormat.decodeSettings(bytes)
                // A settings encoding must name exactly the category being applied, so the bytes
                // of one category cannot overwrite another's fields.
                require(payload.categories == setOf(category.name))
                // Starting from the current snapshot means only this category's fields are
                // replaced. Settings categories applied earlier in the same restore are kept.
                val current = settings.transferSnapshot()
                val value = payload.value
                val next = when (category) {
                    Category.SETTINGS -> current.copy(configuration = value.configuration, options = value.options)
                    Category.WORDS -> current.copy(personalWords = value.personalWords)
                    Category.PHRASES -> current.copy(phrases = value.phrases)
                    Category.PRACTICE -> current.copy(practiceRecords = value.practiceRecords)
                    Category.MACROS -> current.copy(macros = value.macros, macroUsage = value.macroUsage)
                    Category.NOTES, Category.CLIPBOARD, Category.REMINDERS -> error("Unsupported category")
                }
                // Every background the new configuration references is read and validated before
                // settings are replaced, so a profile never points at a missing or invalid file.
                if (category == Category.SETTINGS) {
                    next.configuration.profiles
                        .map { it.appearance.backgroundImage }
                        .filter(String::isNotEmpty)
                        .distinct()
                        .forEach { name ->
                            validateBackground(
                                safeBackground(name).inputStream().use { it.readBytesBounded(8 * 1024 * 1024) }
                            )
                        }
                }
                settings.transferReplace(next)
            }
        }
    }

    private fun decode(archive: FullBackupArchive): Payload {
        // The timestamp must not be negative, and the version string must be 1 to 128 characters
        // of valid Unicode, matching what sourceVersion produces on export.
        require(
            archive.createdAt >= 0L && archive.sourceVersion.length in 1..128
        )
        requireValidUnicode(archive.sourceVersion)
        // Between 1 and 4096 entries, at most 63 MiB in total, and each entry non-empty. The 64
        // MiB per-entry bound can never be reached once the total is capped.
        require(archive.entries.isNotEmpty() && archive.entries.size <= 4096)
        require(archive.entries.values.sumOf { it.size.toLong() } <= 63L * 1024 * 1024)
        archive.entries.forEach { (name, bytes) ->
            require(bytes.isNotEmpty() && bytes.size <= 64 * 1024 * 1024)
            // Only the four JSON roots, UUID-named images and background-named JPEGs are accepted.
            // Any other path rejects the whole archive.
            require(name in ROOT_ENTRIES || IMAGE_NAME.matches(name) || BACKGROUND_NAME.matches(name)) {
                "Unsupported backup entry"
            }
        }
        val notes = archive.entries["notes.json"]?.let(BackupFormat::decodeNotes)
        val clips = archive.entries["clipboard.json"]?.let(BackupFormat::decodeClips)
        val reminders = archive.entries["reminders.json"]?.let(BackupFormat::decodeReminders)
        val settings = archive.entries["settings.json"]?.let(BackupFormat::decodeSettings)
        val assets = archive.entries.filterKeys { name ->
            name.startsWith("images/") || name.startsWith("backgrounds/")
        }
        // Every asset in the archive must be referenced by a clip or a profile background.
        HashSet<String>().apply {
            clips.orEmpty().mapNotNull(SavedClip::image).forEach { image ->
                val entry = "images/${image.blobId}"
                // add returns false for a name already present, so two clips that reference the
                // same blob id reject the archive.
                require(add(entry))
                ClipboardImageStore.validateTransfer(
                    checkNotNull(assets[entry]) { "Clipboard image is missing" },
                    image
                )
            }
            // Backgrounds count as referenced only when SETTINGS is in the payload. Otherwise any
            // background entry stays unreferenced and fails the final comparison.
            if (settings?.categories?.contains(Category.SETTINGS.name) == true) {
                settings.value.configuration.profiles
                    .map { it.appearance.backgroundImage }
                    .filter(String::isNotEmpty)
                    .distinct()
                    .forEach { name ->
                        val entry = "backgrounds/$name"
                        add(entry)
                        validateBackground(checkNotNull(assets[entry]) { "Background image is missing" })
                    }
            }
            // The referenced names and the asset names must match exactly. For example, images/A
            // and images/B in the archive with only A referenced fails, and so does a reference
            // whose entry is missing.
            require(this == assets.keys) { "Backup contains an unreferenced image" }
        }
        val owned = mutableMapOf<String, ByteArray>()
        return runCatching {
            // The Preview owns these copies and can zero them on close without touching the
            // caller's archive. A failure part-way zeroes whatever was already copied.
            assets.forEach { (name, bytes) -> owned[name] = bytes.copyOf() }
            Payload(notes, clips, reminders, settings, owned).also {
                // An archive with none of the four JSON entries, or a settings entry naming no
                // categories, is rejected.
                require(categories(it).isNotEmpty())
            }
        }.getOrElse { error ->
            owned.values.forEach { it.fill(0) }
            throw error
        }
    }

    /**
     * Ids are ignored. Text, creation time and pin state must match, and image clips are compared
     * by their image metadata and digest, never by reading pixels.
     */
    private fun clipEquivalent(first: SavedClip, second: SavedClip): Boolean {
        val firstImage = first.image
        val secondImage = second.image
        return first.text == second.text &&
            first.created == second.created &&
            first.pinned == second.pinned &&
            when {
                firstImage == null || secondImage == null -> firstImage == secondImage
                else -> firstImage.mime == secondImage.mime &&
                    firstImage.width == secondImage.width &&
                    firstImage.height == secondImage.height &&
                    firstImage.bytes == secondImage.bytes &&
                    firstImage.digest == secondImage.digest
            }
    }

    /**
     * Only these four fields are compared. Id, enabled state and any other reminder fields do not
     * affect equivalence.
     */
    private fun reminderEquivalent(first: Reminder, second: Reminder): Boolean {
        return first.title == second.title &&
            first.localTime == second.localTime &&
            first.repeat == second.repeat &&
            first.anchorDay == second.anchorDay
    }


    /**
     * Two macros are equal when every field except id matches.
     */
    private fun macroEquivalent(a: SavedMacro, b: SavedMacro): Boolean =
        a.copy(id = "") == b.copy(id = "")

    // Profiles match when they differ only in id and background file name; backgrounds are then compared by content.
    private fun profileEquivalent(a: Profile, b: Profile, assets: Map<String, ByteArray>? = null): Boolean {
        if (a.copy(
                id = "",
                appearance = a.appearance.copy(
                    backgroundImage = "",
                ),
            ) != b.copy(
                id = "",
                appearance = b.appearance.copy(
                    backgroundImage = "",
                ),
            )
        ) return false
        val localBackground = a.appearance.backgroundImage
        val importedBackground = b.appearance.backgroundImage
        // Matching names are taken as equal without reading files when there is no background, or
        // when no archive assets are given (as in plan). With assets present, as in preview,
        // matching names are still compared by content.
        if (localBackground == importedBackground &&
            (localBackground.isEmpty() || assets == null)
        ) return true
        if (localBackground.isEmpty() || importedBackground.isEmpty()) return false
        // The local side is always read from the app's files directory.
        val local = safeBackground(localBackground).inputStream().use {
            readBytesBounded(
                it,
                8 * 1024 * 1024,
            )
        }
        // The imported side comes from a copy of the archive bytes when assets are supplied, or
        // otherwise from disk. That covers plan, where prepareAssets has already written the
        // renamed file.
        val imported = assets?.get("backgrounds/$importedBackground")?.copyOf()
            ?: safeBackground(importedBackground).inputStream().use {
                readBytesBounded(
                    it,
                    8 * 1024 * 1024,
                )
            }
        // Both buffers are zeroed whether the comparison returns or throws.
        return try {
            local.contentEquals(imported)
        } finally {
            local.fill(0)
            imported.fill(0)
        }
    }

    /**
     * Counts the incoming items that Merge would skip, using the same equivalence rules as plan.
     * Only categories present in the payload get an entry.
     */
    private fun duplicateCounts(local: Local, payload: Payload): Map<Category, Int> {
        val result = mutableMapOf<Category, Int>()
        payload.notes?.let { transferred ->
            val existing = local.notes?.drafts
                ?.map { it.copy(id = "") }
                ?.toHashSet().orEmpty()
            // Drafts are compared with ids blanked, as plan does.
            result[Category.NOTES] = transferred.drafts.count {
                it.copy(id = "") in existing
            }
        }
        payload.clips?.let { transferred ->
            result[Category.CLIPBOARD] = transferred.count { clip ->
                retained(clip, System.currentTimeMillis()) && local.clips.any { clipEquivalent(it, clip) }
            }
        }
        payload.reminders?.let { transferred ->
            result[Category.REMINDERS] = transferred.count { reminder ->
                local.reminders.any { reminderEquivalent(it, reminder) }
            }
        }
        payload.settings?.let { transferred ->
            val value = transferred.value
            if (Category.SETTINGS.name in transferred.categories) {
                result[Category.SETTINGS] = value.configuration.profiles.count { profile ->
                    local.settings.configuration.profiles.any {
                        profileEquivalent(it, profile, payload.assets)
                    }
                }
            }
            if (Category.MACROS.name in transferred.categories) {
                result[Category.MACROS] = value.macros.count { macro ->
                    local.settings.macros.any { macroEquivalent(it, macro) }
                }
            }
            if (Category.WORDS.name in transferred.categories) {
                result[Category.WORDS] = value.personalWords.count {
                    it in local.settings.personalWords
                }
            }
            if (Category.PRACTICE.name in transferred.categories) {
                result[Category.PRACTICE] = value.practiceRecords.count {
                    it in local.settings.practiceRecords
                }
            }
            if (Category.PHRASES.name in transferred.categories) {
                // A phrase counts as a duplicate when its slot is non-empty and equals the local
                // phrase in the same slot.
                result[Category.PHRASES] = value.phrases.indices.count { index ->
                    value.phrases[index].text.isNotEmpty() &&
                        value.phrases[index] == local.settings.phrases[index]
                }
            }
        }
        return result
    }

    /**
     * Categories that are not requested get placeholders (null notes, empty lists, default
     * settings), so their state() encodings do not reflect stored data.
     */
    private fun local(notes: NotepadRepository.TransferSession, categories: Set<Category>): Local = Local(
        notes = if (Category.NOTES in categories) notes.snapshot() else null,
        clips = if (Category.CLIPBOARD in categories) clipboard.transferSnapshot() else emptyList(),
        reminders = if (Category.REMINDERS in categories) reminders.all() else emptyList(),
        settings = if (categories.any { it in SETTINGS_CATEGORIES }) {
            settings.transferSnapshot()
        } else AppSettings(),
    )

    /**
     * Rereads a single category from its store, so only that store is loaded.
     */
    private fun stateNow(category: Category, notes: NotepadRepository.TransferSession): ByteArray =
        state(category, local(notes, setOf(category)))

    /**
     * Each settings-backed category encodes only its own slice, so a change to personal words does
     * not alter the encoding or digest of MACROS or SETTINGS.
     */
    private fun state(category: Category, local: Local): ByteArray = when (category) {
        Category.NOTES -> BackupFormat.encodeNotes(requireNotNull(local.notes))
        Category.CLIPBOARD -> BackupFormat.encodeClips(local.clips)
        Category.REMINDERS -> BackupFormat.encodeReminderState(local.reminders)
        else -> BackupFormat.encodeSettings(local.settings, setOf(category.name))
    }

    private fun count(category: Category, local: Local): Int =
        counts(local).getValue(category)

    /**
     * SETTINGS is counted as the number of profiles, and PHRASES as the number of non-empty slots,
     * not the slot count.
     */
    private fun counts(local: Local): Map<Category, Int> = mapOf(
        Category.NOTES to (local.notes?.drafts?.size ?: 0),
        Category.CLIPBOARD to local.clips.size,
        Category.REMINDERS to local.reminders.size,
        Category.SETTINGS to local.settings.configuration.profiles.size,
        Category.WORDS to local.settings.personalWords.size,
        Category.MACROS to local.settings.macros.size,
        Category.PHRASES to local.settings.phrases.count { it.text.isNotEmpty() },
        Category.PRACTICE to local.settings.practiceRecords.size,
    )

    /**
     * The counts are filtered to the payload's categories, so absent categories do not appear as
     * zero.
     */
    private fun payloadCounts(payload: Payload): Map<Category, Int> {
        val counted = Local(
            notes = payload.notes,
            clips = payload.clips.orEmpty(),
            reminders = payload.reminders.orEmpty(),
            settings = payload.settings?.value ?: AppSettings(),
        )
        return counts(counted).filterKeys { it in categories(payload) }
    }


    /**
     * Settings categories come from the names stored in settings.json; an unknown name makes
     * valueOf throw.
     */
    private fun categories(payload: Payload): Set<Category> = buildSet {
        if (payload.notes != null) add(Category.NOTES)
        if (payload.clips != null) add(Category.CLIPBOARD)
        if (payload.reminders != null) add(Category.REMINDERS)
        payload.settings?.categories?.forEach { add(Category.valueOf(it)) }
    }

    // Counts, per included category, the incoming records that match an existing local record.
    private fun conflicts(local: Local, payload: Payload): Map<Category, Int> =
        buildMap {
            // Looser than duplicateCounts. A record conflicts when its id already exists locally
            // or its key fields match, even when other content differs. For example, an incoming
            // text clip with the same text but a different creation time counts here but not as a
            // duplicate.
            payload.notes?.let { notes ->
                val existingNotes = local.notes?.drafts.orEmpty().mapTo(hashSetOf()) { draft -> draft.id }
                put(Category.NOTES, notes.drafts.count { draft -> draft.id in existingNotes })
            }
            payload.clips?.let { clips ->
                put(
                    Category.CLIPBOARD,
                    clips.count { clip ->
                        local.clips.any {
                            it.id == clip.id || (clip.image == null && it.image == null && it.text == clip.text)
                        }
                    }
                )
            }
            payload.reminders?.let { incoming ->
                put(Category.REMINDERS, incoming.count { reminder ->
                    local.reminders.any {
                        it.id == reminder.id || (
                            it.title == reminder.title &&
                                it.localTime == reminder.localTime &&
                                it.repeat == reminder.repeat
                            )
                    }
                })
            }
            payload.settings?.let { shared ->
                val incoming = shared.value
                shared.categories.forEach { raw ->
                    val category = Category.valueOf(raw)
                    put(category, when (category) {
                        Category.WORDS -> incoming.personalWords.count { local.settings.personalWords.contains(it) }
                        Category.MACROS -> incoming.macros.count { macro ->
                            local.settings.macros.any {
                                it.id == macro.id || (
                                    it.trigger == macro.trigger &&
                                        it.language == macro.language
                                    )
                            }
                        }
                        // A phrase conflicts when both sides have text in the same slot, whether
                        // or not the texts are equal.
                        Category.PHRASES -> incoming.phrases.indices.count { index ->
                            incoming.phrases[index].text.isNotEmpty() &&
                                local.settings.phrases[index].text.isNotEmpty()
                        }
                        Category.PRACTICE -> incoming.practiceRecords.count { record ->
                            local.settings.practiceRecords.any { it.id == record.id }
                        }
                        Category.SETTINGS -> incoming.configuration.profiles.count { profile ->
                            local.settings.configuration.profiles.any { it.id == profile.id }
                        }
                        else -> 0
                    })
                }
            }
        }

    /**
     * Locks are always taken in the same order: notes session, clipboard, settings, reminders. The
     * action receives the notes session for reading and writing notes.
     */
    private fun <T> locked(
        action: (NotepadRepository.TransferSession) -> T
    ): T {
        backgroundThread()
        return NotepadRepository.withTransfer(app) {
            val notes = this
            clipboard.withTransferLock {
                settings.withTransferLock {
                    reminders.withTransferLock {
                        action(notes)
                    }
                }
            }
        }
    }

    /**
     * Nothing is done when no transfer assets are recorded. Otherwise cleanup receives the blob
     * ids of current clips and every background that current profiles use or settings reports as
     * previous, so none of those is removed.
     */
    private fun cleanupOwnedAssets() {
        if (!transferAssets.exists()) return
        val clipBlobs = clipboard.transferSnapshot()
            .mapNotNull { it.image?.blobId }
            .toSet()
        val profiles = settings.transferSnapshot().configuration.profiles
        val liveBackgrounds = profiles.map { it.appearance.backgroundImage }.toSet()
        transferAssets.cleanup(clipBlobs, liveBackgrounds + settings.transferPreviousBackgrounds())
    }

    /**
     * Reconciles clipboard images and then transfer assets. A failure becomes one warning, so
     * records that are already saved are never reported as failed.
     */
    private fun cleanupImages(): List<String> = try {
        clipboard.reconcileImages()
        cleanupOwnedAssets()
        emptyList()
    } catch (_: Exception) {
        listOf("Records were saved, but unused image cleanup needs a retry.")
    }

    /**
     * The name must match the background pattern. The resolved file must sit directly in filesDir
     * and not be a symbolic link, so a name cannot lead outside that directory.
     */
    private fun safeBackground(name: String): File {
        require(Regex("background-[A-Za-z0-9-]{1,64}\\.jpg").matches(name))
        val root = app.filesDir.canonicalFile
        val file = File(root, name)
        check(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile.parentFile == root)
        return file
    }
    private fun validateBackground(bytes: ByteArray) {
        // The bytes must inspect as an image and then pass the clipboard store's bitmap
        // validation, using the width, height and type reported by inspect.
        val metadata = ClipboardImagePolicy.inspect(bytes, "image/jpeg")
            ?: error("Invalid background image")
        ClipboardImageStore.validateBitmap(bytes, metadata.mime, metadata.width, metadata.height)
    }

    data class CategoryOutcome(
        val status: OutcomeStatus,
        val count: Int,
        val message: String
    )

    private fun sourceVersion(): String {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        /**
         * Falls back to "unknown" when the version name is null or not 1 to 128 characters, so the
         * value always passes decode's length check.
         */
        return info.versionName?.takeIf { it.length in 1..128 } ?: "unknown"
    }

    private fun requireSelection(selection: Selection) {
        require(selection.categories.isNotEmpty()) { "Choose at least one category" }
    }

    private fun backgroundThread() {
        // Every locked operation and preview calls this, so they throw when invoked on the main
        // thread.
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Use a background worker for backup operations"
        }
    }

    /**
     * Delegates to the clipboard's own retention rule, evaluated at the given time.
     */
    private fun retained(clip: SavedClip, now: Long): Boolean = clipboard.retains(clip, now)


    data class Inventory(
        val counts: Map<Category, Int>,
        val imageCount: Int
    )

    /**
     * notes is null when notes were not loaded; the other fields hold empty placeholders in that
     * case.
     */
    private data class Local(
        val notes: NotepadSnapshot?,
        val clips: List<SavedClip>,
        val reminders: List<Reminder>,
        val settings: AppSettings
    )

    /**
     * A null field means the archive had no entry for that part. assets holds decode's private
     * copies, keyed by archive entry name.
     */
    data class Payload(
        val notes: NotepadSnapshot? = null,
        val clips: List<SavedClip>? = null,
        val reminders: List<Reminder>? = null,
        val settings: BackupFormat.SettingsPayload? = null,
        val assets: Map<String, ByteArray> = emptyMap()
    )

    /**
     * The public fields summarise the archive for display. The internal fields carry what restore
     * needs: owner identity, decoded payload, per-category baseline digests, and the clipboard
     * limits seen at preview time.
     */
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
            used.set(true)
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

    /**
     * completed is false only for results coming from recovery paths: rollback after a failed
     * restore and recoverLocked.
     */
    data class RestoreResult(
        val outcomes: Map<Category, CategoryOutcome>,
        val warnings: List<String>,
        val recoveryRequired: Boolean,
        val completed: Boolean = true
    ) {
        /**
         * True only when the restore finished, no recovery is pending, and every category was
         * applied or left unchanged.
         */
        val successful: Boolean
            get() = completed && !recoveryRequired &&
                outcomes.values.all { it.status == OutcomeStatus.APPLIED || it.status == OutcomeStatus.UNCHANGED }
    }

    companion object {
        /**
         * 66,060,288 bytes is 63 × 1024 × 1024, the same total that decode accepts for an
         * archive's entries.
         */
        private const val MAX_PAYLOAD = 66_060_288L
        /**
         * These five categories are stored together in settings.json and are each encoded as a
         * slice of AppSettings.
         */
        private val SETTINGS_CATEGORIES = setOf(Category.SETTINGS, Category.WORDS, Category.MACROS, Category.PHRASES, Category.PRACTICE)
        private val ROOT_ENTRIES = setOf("notes.json", "clipboard.json", "reminders.json", "settings.json")
        /**
         * Image entries are named by a lowercase hexadecimal 8-4-4-4-12 identifier under images/.
         */
        private val IMAGE_NAME = Regex("images/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        /**
         * The file-name part follows the same pattern that safeBackground enforces on disk.
         */
        private val BACKGROUND_NAME = Regex("backgrounds/background-[A-Za-z0-9-]{1,64}\\.jpg")
    }
}
