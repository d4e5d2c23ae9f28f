package com.braberia.speedkeyboard.backup

import android.content.Context
import com.braberia.speedkeyboard.core.backup.FullBackupArchive
import com.braberia.speedkeyboard.reminders.ReminderScheduler
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.FileInputStream
import java.util.UUID

class BackupRepository(context: Context) {
    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }

    private val app = context.applicationContext
    private val clipboard = ClipboardHistory(app)
    private val images = ClipboardImageStore(app)
    private val reminders = ReminderStore(app)
    private val settings = SettingsStore(app)
    private val journal = BackupJournal(app)
    private val transferAssets = BackupTransferAssets(app)
    /**
     * A new value for each repository instance, passed into every Preview it builds.
     */
    private val identity = UUID.randomUUID().toString()

    /** Fault hook; does nothing by default. */
    internal var fault: (String) -> Unit = {}

    /** Refreshes reminder scheduling and fails when the scheduler reports an issue. */
    internal var scheduleRefresh: () -> Unit = {
        ReminderScheduler(app).let { scheduler ->
            scheduler.refresh(force = false)
            check(!scheduler.schedulingIssue()) { "Reminder scheduling refresh needs a retry" }
        }
    }

    fun inventory(): Inventory = locked { notes ->
        val local = local(notes, Category.entries.toSet() - Category.NOTES)
        val liveClips = local.clips.filter { retained(it, System.currentTimeMillis()) }
        val counts = counts(local.copy(clips = liveClips)).toMutableMap()
        // notes.count is a Long; it is clamped to Int.MAX_VALUE before toInt so a huge count does
        // not wrap to a negative number.
        counts[Category.NOTES] = notes.count.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        Inventory(counts.toMap(), liveClips.count { it.image != null })
    }

    fun export(selection: Selection): FullBackupArchive {
        requireSelection(selection)
        return locked { notes ->
            val local = local(notes, selection.categories)
            val entries = LinkedHashMap<String, ByteArray>()
            if (Category.NOTES in selection.categories) entries["notes.json"] = BackupFormat.encodeNotes(requireNotNull(local.notes))
            if (Category.CLIPBOARD in selection.categories) {
                // When images are excluded, a clip with an image is dropped entirely, not exported
                // without its image.
                val exported = local.clips.filter { retained(it, System.currentTimeMillis()) && (selection.includeImages || it.image == null) }
                entries["clipboard.json"] = BackupFormat.encodeClips(exported)
                exported.mapNotNull { it.image }.forEach { entries["images/${it.blobId}"] = images.transferOriginal(it) }
            }
            if (Category.REMINDERS in selection.categories) entries["reminders.json"] = BackupFormat.encodeReminders(local.reminders)
            // One settings.json serves all five settings categories; the selected names are stored
            // with it.
            val configuredCategories = selection.categories intersect SETTINGS_CATEGORIES
            if (configuredCategories.isNotEmpty()) {
                entries["settings.json"] = BackupFormat.encodeSettings(local.settings, configuredCategories.map { it.name }.toSet())
                // distinct() stores a background shared by several profiles only once.
                if (Category.SETTINGS in configuredCategories) local.settings.configuration.profiles.map { it.appearance.backgroundImage }.filter { it.isNotEmpty() }.distinct().forEach { name ->
                    // Background images are read with an 8 MiB bound.
                    val bytes = FileInputStream(safeBackground(name)).use { input -> readBytesBounded(input, 8_388_608) }
                    validateBackground(bytes); entries["backgrounds/$name"] = bytes
                }
            }
            // Sizes are summed as Long so many large entries cannot overflow Int before the limit
            // is checked.
            require(entries.values.sumOf { it.size.toLong() } <= MAX_PAYLOAD) { "Selected data exceeds the transfer size limit" }
            FullBackupArchive(System.currentTimeMillis(), sourceVersion(), entries)
        }
    }

    fun preview(archive: FullBackupArchive): Preview {
        backgroundThread()
        val payload = decode(archive)
        val selected = categories(payload)
        return try {
            locked { notes ->
                check(!journal.exists()) { "Resolve the interrupted restore before importing another backup" }
                val local = local(notes, selected)
                val warnings = mutableListOf<String>()
                val expired = payload.clips.orEmpty().count { !retained(it, System.currentTimeMillis()) }
                if (expired > 0) warnings += "$expired expired or future-dated unpinned clipboard items will be skipped; original retention times are kept."
                if (payload.reminders.orEmpty().isNotEmpty()) warnings += "Restored reminders are paused with new identities. Review each reminder before enabling alerts."
                if ("SETTINGS" in payload.settings?.categories.orEmpty()) warnings += "Merge keeps your current options and active profile, and adds imported profiles."
                val counts = payloadCounts(payload).toMutableMap()
                // The clipboard count shows only clips that pass the same retention check used for
                // the skip warning.
                if (payload.clips != null) counts[Category.CLIPBOARD] = payload.clips.count { retained(it, System.currentTimeMillis()) }
                val duplicates = duplicateCounts(local, payload)
                if (duplicates.values.sum() > 0) warnings += "${duplicates.values.sum()} identical items already exist and will be skipped in Merge. Differing versions are kept separately where possible; occupied phrase slots remain local."
                if (payload.clips != null) {
                    val existing = local.clips.filter { retained(it, System.currentTimeMillis()) }.size
                    val incoming = payload.clips.count { retained(it, System.currentTimeMillis()) }
                    if (existing + incoming > clipboard.capacity()) warnings += "Merging clipboard items may exceed capacity. Restore will stop rather than remove existing clips."
                }
                Preview(archive.createdAt, archive.sourceVersion,
                    counts, conflicts(local, payload), warnings.toList(), selected,
                    identity, payload, selected.associateWith { BackupJournal.digest(state(it, local)) },
                    clipboard.capacity(), clipboard.retention())
            }
        } catch (thrown: Throwable) {
            // On failure the decoded asset buffers are zeroed so their bytes do not stay in
            // memory; on success they stay in the returned Preview.
            payload.assets.values.forEach { it.fill(0) }
            throw thrown
        }
    }

    companion object {
        /**
         * 63 MiB in bytes (63 × 1,048,576 = 66,060,288), checked against the sum of all entry
         * sizes in export.
         */
        private const val MAX_PAYLOAD = 66_060_288L
        private val SETTINGS_CATEGORIES = setOf(Category.SETTINGS, Category.WORDS, Category.MACROS, Category.PHRASES, Category.PRACTICE)
        private val ROOT_ENTRIES = setOf("notes.json", "clipboard.json", "reminders.json", "settings.json")
        private val IMAGE_NAME = Regex("images/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val BACKGROUND_NAME = Regex("backgrounds/background-[A-Za-z0-9-]{1,64}\\.jpg")
    }
}
