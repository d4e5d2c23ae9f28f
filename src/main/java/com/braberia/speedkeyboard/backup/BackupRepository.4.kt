package com.braberia.speedkeyboard.backup

import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import java.util.UUID

class BackupRepository(
    private val clipboard: ClipboardHistory,
    private val reminders: ReminderStore
) {
    enum class Category { NOTES, CLIPBOARD, REMINDERS, SETTINGS, WORDS, MACROS, PHRASES, PRACTICE }

    // Merges the selected categories of an incoming backup into the local data, either
    // replacing or adding to each one, and checks the result against the size limits.
    private fun plan(current: Local, incoming: Payload, selection: Selection, replace: Set<Category>, now: Long): Local {
        var next = current
        if (Category.NOTES in selection.categories) {
            val local = requireNotNull(current.notes); val imported = requireNotNull(incoming.notes)
            val usedIds = local.drafts.map { it.id }.toMutableSet()
            // Drafts are compared with their id blanked, so a draft that differs from a local one
            // only by id counts as a duplicate.
            val existing = local.drafts.map { it.copy(id = "") }.toHashSet()
            val incomingDrafts = if (Category.NOTES in replace) imported.drafts else imported.drafts.filterNot { it.copy(id = "") in existing }
            // Replace gives every draft a fresh id; merge rekeys only ids already taken. Each new
            // id is recorded so later drafts cannot reuse it.
            val rekeyed = incomingDrafts.map { draft -> if (Category.NOTES in replace || !usedIds.add(draft.id)) draft.copy(id = UUID.randomUUID().toString()).also { usedIds.add(it.id) } else draft }
            // The active draft is found by its index among imported drafts. If activeId matches
            // none, indexOfFirst gives -1 and the lookup throws.
            val snapshot = if (Category.NOTES in replace) NotepadSnapshot(rekeyed[imported.drafts.indexOfFirst { it.id == imported.activeId }].id, rekeyed) else local.copy(drafts = local.drafts + rekeyed)
            next = next.copy(notes = snapshot)
        }
        if (Category.CLIPBOARD in selection.categories) {
            // When merging, local clips that are no longer retained at now are dropped too.
            val base = (if (Category.CLIPBOARD in replace) emptyList() else current.clips.filter { retained(it, now) })
            val ids = base.map { it.id }.toMutableSet()
            // A text clip whose id collides is given a new id, while an image clip whose id
            // collides aborts the whole plan.
            val additions = requireNotNull(incoming.clips).asSequence().filter { retained(it, now) && (selection.includeImages || it.image == null) }
                .filter { candidate -> base.none { old -> clipEquivalent(old, candidate) } }
                .map { clip -> if (ids.add(clip.id)) clip else if (clip.image == null) clip.copy(id = UUID.randomUUID().toString()).also { ids.add(it.id) } else error("An image identity unexpectedly collided") }
                .toList()
            // Incoming clips go ahead of the existing ones.
            val resulting = additions + base
            require(resulting.size <= clipboard.capacity()) { "Clipboard capacity would be exceeded. Nothing was removed; increase capacity or change the selection" }
            BackupFormat.encodeClips(resulting)
            next = next.copy(clips = resulting)
        }
        if (Category.REMINDERS in selection.categories) {
            val base = if (Category.REMINDERS in replace) emptyList() else current.reminders
            // Every imported reminder gets a fresh id and starts idle at run 1, whatever state it
            // was exported in.
            val additions = requireNotNull(incoming.reminders).filterNot { candidate -> base.any { reminderEquivalent(it, candidate) } }
                .map { it.copy(id = UUID.randomUUID().toString(), ringing = false, ringStartedMillis = null, runIndex = 1, missedAcknowledged = false) }
            val resulting = base + additions
            require(resulting.size <= 100) { "Reminder capacity would be exceeded; no reminders were removed" }
            next = next.copy(reminders = resulting)
        }
        val source = incoming.settings?.value
        val baseSettings = next.settings
        // Categories fold in enum order: SETTINGS, WORDS, MACROS, PHRASES, PRACTICE. The settings
        // source is required only when one of them is selected.
        val settings = selection.categories.intersect(SETTINGS_CATEGORIES).sorted().fold(baseSettings) { acc, category ->
            val incomingSettings = requireNotNull(source)
            when (category) {
                Category.SETTINGS -> if (category in replace) acc.copy(configuration = incomingSettings.configuration, options = incomingSettings.options) else {
                    val ids = acc.configuration.profiles.map { it.id }.toMutableSet()
                    val added = incomingSettings.configuration.profiles.filterNot { candidate -> acc.configuration.profiles.any { profileEquivalent(it, candidate) } }
                        .map { if (ids.add(it.id)) it else it.copy(id = UUID.randomUUID().toString()).also { profile -> ids.add(profile.id) } }
                    acc.copy(configuration = acc.configuration.copy(profiles = acc.configuration.profiles + added))
                }
                Category.WORDS -> acc.copy(personalWords = if (category in replace) incomingSettings.personalWords else (acc.personalWords + incomingSettings.personalWords).distinct())
                // Only empty local slots are filled, from the incoming phrase at the same index,
                // so the local slot count is kept.
                Category.PHRASES -> acc.copy(phrases = if (category in replace) incomingSettings.phrases else acc.phrases.indices.map { index -> if (acc.phrases[index].text.isEmpty()) incomingSettings.phrases[index] else acc.phrases[index] })
                // Local records come first, so they win on an id clash.
                Category.PRACTICE -> acc.copy(practiceRecords = if (category in replace) incomingSettings.practiceRecords else (acc.practiceRecords + incomingSettings.practiceRecords).distinctBy { it.id })
                Category.MACROS -> if (category in replace) acc.copy(macros = incomingSettings.macros, macroUsage = incomingSettings.macroUsage) else {
                    val ids = acc.macros.map { it.id }.toMutableSet()
                    val incomingMacros = incomingSettings.macros.filterNot { candidate -> acc.macros.any { macroEquivalent(it, candidate) } }
                    val added = incomingMacros
                        .map { if (ids.add(it.id)) it else it.copy(id = UUID.randomUUID().toString()).also { macro -> ids.add(macro.id) } }
                    // zip pairs each incoming macro with its possibly rekeyed copy, so its usage
                    // moves to the new id.
                    acc.copy(macros = acc.macros + added, macroUsage = acc.macroUsage + incomingMacros.zip(added).mapNotNull { (old, macro) -> incomingSettings.macroUsage[old.id]?.let { usage -> macro.id to usage } }.toMap())
                }
                else -> error("Unsupported settings category")
            }
        }
        settings.validate()
        next = next.copy(settings = settings)

        // Estimate the restore journal from both encoded snapshots of every selected
        // category plus a fixed overhead each, and refuse plans above the bound.
        var estimated = 0L
        // For example, 1000 bytes before and 1500 after give 2628 for that category. The bound is
        // 33,553,408 bytes.
        for (category in selection.categories) estimated += state(category, current).size + state(category, next).size + 128L
        require(estimated <= 32L * 1024 * 1024 - 1024) { "A safe recovery snapshot exceeds the bounded transfer limit; restore fewer categories" }
        return next
    }

    companion object {
        private val SETTINGS_CATEGORIES = setOf(Category.SETTINGS, Category.WORDS, Category.MACROS, Category.PHRASES, Category.PRACTICE)
    }
}
