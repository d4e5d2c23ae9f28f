package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded

class BackupRepository(
    private val clipboard: ClipboardHistory,
    private val reminders: ReminderStore,
    private val settings: SettingsStore,
) {
    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }

    /**
     * Macros match when they differ only in id.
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
        // Matching names need no file read when both are empty or no payload assets were given.
        if (localBackground == importedBackground &&
            (localBackground.isEmpty() || assets == null)
        ) return true
        // A background on only one side can never match.
        if (localBackground.isEmpty() || importedBackground.isEmpty()) return false
        val local = safeBackground(localBackground).inputStream().use {
            // Reads are capped at 8 * 1024 * 1024 = 8,388,608 bytes.
            readBytesBounded(
                it,
                8 * 1024 * 1024,
            )
        }
        // The payload asset is copied so that zeroing below leaves the payload's own bytes intact;
        // without an asset the imported name is read as a local file.
        val imported = assets?.get("backgrounds/$importedBackground")?.copyOf()
            ?: safeBackground(importedBackground).inputStream().use {
                readBytesBounded(
                    it,
                    8 * 1024 * 1024,
                )
            }
        // Both buffers are zeroed after comparing, even if the comparison throws.
        return try {
            local.contentEquals(imported)
        } finally {
            local.fill(0)
            imported.fill(0)
        }
    }

    private fun duplicateCounts(local: Local, payload: Payload): Map<Category, Int> {
        val result = mutableMapOf<Category, Int>()
        payload.notes?.let { transferred ->
            val existing = local.notes?.drafts
                ?.map { it.copy(id = "") }
                ?.toHashSet().orEmpty()
            // Drafts match ignoring id; a hash set keeps the lookup linear.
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
            // Each settings sub-category is counted only when the payload declares it, even though
            // the whole settings value is present.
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
                // Phrases match by slot position, not by content anywhere in the list; empty slots
                // never count as duplicates.
                result[Category.PHRASES] = value.phrases.indices.count { index ->
                    value.phrases[index].text.isNotEmpty() &&
                        value.phrases[index] == local.settings.phrases[index]
                }
            }
        }
        return result
    }

    /**
     * Categories not requested get empty defaults, so their counts come out zero.
     */
    private fun local(notes: NotepadRepository.TransferSession, categories: Set<Category>): Local = Local(
        notes = if (Category.NOTES in categories) notes.snapshot() else null,
        clips = if (Category.CLIPBOARD in categories) clipboard.transferSnapshot() else emptyList(),
        reminders = if (Category.REMINDERS in categories) reminders.all() else emptyList(),
        settings = if (categories.any { it in SETTINGS_CATEGORIES }) {
            settings.transferSnapshot()
        } else AppSettings(),
    )

    private fun stateNow(category: Category, notes: NotepadRepository.TransferSession): ByteArray =
        state(category, local(notes, setOf(category)))

    /**
     * Every settings sub-category is encoded from the same settings, limited to that one category
     * name.
     */
    private fun state(category: Category, local: Local): ByteArray = when (category) {
        Category.NOTES -> BackupFormat.encodeNotes(requireNotNull(local.notes))
        Category.CLIPBOARD -> BackupFormat.encodeClips(local.clips)
        Category.REMINDERS -> BackupFormat.encodeReminderState(local.reminders)
        else -> BackupFormat.encodeSettings(local.settings, setOf(category.name))
    }

    /**
     * getValue cannot fail because counts maps every Category.
     */
    private fun count(category: Category, local: Local): Int =
        counts(local).getValue(category)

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

    private fun payloadCounts(payload: Payload): Map<Category, Int> {
        val counted = Local(
            notes = payload.notes,
            clips = payload.clips.orEmpty(),
            reminders = payload.reminders.orEmpty(),
            settings = payload.settings?.value ?: AppSettings(),
        )
        // Only categories the payload carries are reported.
        return counts(counted).filterKeys { it in categories(payload) }
    }

    companion object {
        /**
         * Categories whose data all lives in AppSettings.
         */
        private val SETTINGS_CATEGORIES = setOf(
            Category.SETTINGS,
            Category.WORDS,
            Category.MACROS,
            Category.PHRASES,
            Category.PRACTICE,
        )
    }
}
