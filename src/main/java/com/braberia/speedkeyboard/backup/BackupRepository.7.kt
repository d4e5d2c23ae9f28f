package com.braberia.speedkeyboard.backup

import android.content.Context
import android.os.Looper
import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SettingsStore
import java.io.File
import java.nio.file.Files

class BackupRepository (
    private val app: Context,
    private val clipboard: ClipboardHistory,
    private val reminders: ReminderStore,
    private val settings: SettingsStore,
    private val transferAssets: BackupTransferAssets
) {

    enum class Category {
        NOTES,
        CLIPBOARD,
        REMINDERS,
        SETTINGS,
        WORDS,
        MACROS,
        PHRASES,
        PRACTICE
    }

    private fun categories(payload: Payload): Set<Category> = buildSet {
        if (payload.notes != null) add(Category.NOTES)
        if (payload.clips != null) add(Category.CLIPBOARD)
        if (payload.reminders != null) add(Category.REMINDERS)
        // Settings categories are stored as enum names, and an unknown name throws
        // IllegalArgumentException.
        payload.settings?.categories?.forEach { add(Category.valueOf(it)) }
    }

    // Counts, per included category, the incoming records that match an existing local record.
    private fun conflicts(local: Local, payload: Payload): Map<Category, Int> =
        buildMap {
            payload.notes?.let { notes ->
                val existingNotes = local.notes?.drafts.orEmpty().mapTo(hashSetOf()) { draft -> draft.id }
                put(Category.NOTES, notes.drafts.count { draft -> draft.id in existingNotes })
            }
            payload.clips?.let { clips ->
                put(
                    Category.CLIPBOARD,
                    clips.count { clip ->
                        local.clips.any {
                            // An image clip matches only by id. Two text-only clips also match
                            // when their text is equal.
                            it.id == clip.id || (clip.image == null && it.image == null && it.text == clip.text)
                        }
                    }
                )
            }
            payload.reminders?.let { incoming ->
                put(Category.REMINDERS, incoming.count { reminder ->
                    local.reminders.any {
                        // A reminder matches by id, or by having the same title, local time and
                        // repeat.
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
                    // NOTES, CLIPBOARD and REMINDERS named here count 0, because their own payload
                    // fields are counted above.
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
                        // Phrases are compared slot by slot. A slot counts only when both sides
                        // hold non-empty text.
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

    private fun <T> locked(
        action: (NotepadRepository.TransferSession) -> T
    ): T {
        // This check runs before any lock is taken, so a main-thread call fails at once instead of
        // blocking.
        backgroundThread()
        // Locks nest in one fixed order (notepad transfer, clipboard, settings, reminders), and
        // the action runs only while all four are held.
        return NotepadRepository.withTransfer(app) { notes ->
            clipboard.withTransferLock {
                settings.withTransferLock {
                    reminders.withTransferLock {
                        action(notes)
                    }
                }
            }
        }
    }

    private fun cleanupOwnedAssets() {
        if (!transferAssets.exists()) return
        val clipBlobs = clipboard.transferSnapshot()
            .mapNotNull { it.image?.blobId }
            .toSet()
        val profiles = settings.transferSnapshot().configuration.profiles
        val liveBackgrounds = profiles.map { it.appearance.backgroundImage }.toSet()
        // The live set is clip blobs still referenced, current profile backgrounds and previous
        // backgrounds.
        transferAssets.cleanup(clipBlobs, liveBackgrounds + settings.transferPreviousBackgrounds())
    }

    /**
     * A cleanup failure never undoes saved records. It comes back as a warning, and an empty list
     * means no warning.
     */
    private fun cleanupImages(): List<String> = try {
        clipboard.reconcileImages()
        cleanupOwnedAssets()
        emptyList()
    } catch (_: Exception) {
        listOf("Records were saved, but unused image cleanup needs a retry.")
    }

    private fun safeBackground(name: String): File {
        // The name may hold only letters, digits and hyphens, with 1 to 64 of them between
        // "background-" and ".jpg". There is no slash or extra dot, so "background-a1.jpg" passes
        // and "../x.jpg" does not.
        require(Regex("background-[A-Za-z0-9-]{1,64}\\.jpg").matches(name))
        val root = app.filesDir.canonicalFile
        val file = File(root, name)
        // This rejects a symlink, and any path whose canonical parent is not filesDir itself.
        check(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile.parentFile == root)
        return file
    }
    private fun validateBackground(bytes: ByteArray) {
        val metadata = ClipboardImagePolicy.inspect(bytes, "image/jpeg")
            ?: error("Invalid background image")
        ClipboardImageStore.validateBitmap(bytes, metadata.mime, metadata.width, metadata.height)
    }

    enum class OutcomeStatus {
        APPLIED,
        UNCHANGED,
        ROLLED_BACK,
        FAILED,
        CONFLICT
    }

    data class CategoryOutcome(
        val status: OutcomeStatus,
        val count: Int,
        val message: String
    )

    private fun sourceVersion(): String {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        /**
         * A null, empty or over-128-character version name becomes "unknown".
         */
        return info.versionName?.takeIf { it.length in 1..128 } ?: "unknown"
    }

    private fun requireSelection(selection: Selection) {
        require(selection.categories.isNotEmpty()) { "Choose at least one category" }
    }

    private fun backgroundThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) {
            "Use a background worker for backup operations"
        }
    }

    private fun retained(clip: SavedClip, now: Long): Boolean = clipboard.retains(clip, now)

    companion object
}
