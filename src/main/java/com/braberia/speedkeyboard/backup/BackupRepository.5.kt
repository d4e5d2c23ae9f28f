package com.braberia.speedkeyboard.backup

import android.util.AtomicFile
import com.braberia.speedkeyboard.core.backup.FullBackupArchive
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.reminders.Reminder
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SavedClip
import com.braberia.speedkeyboard.settings.SettingsStore
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.File
import java.util.UUID

class BackupRepository(
    private val clipboard: ClipboardHistory,
    private val images: ClipboardImageStore,
    private val reminders: ReminderStore,
    private val settings: SettingsStore,
    private val transferAssets: BackupTransferAssets
) {
    /**
     * Constant names are compared with the category strings in decoded settings payloads, so
     * renaming one changes which payloads are accepted.
     */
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
                // Images of clips that retained() rejects at the current time are not staged, and
                // the clip keeps its archived image reference.
                if (image != null && retained(clip, System.currentTimeMillis())) {
                    // When merging, clips that already exist locally keep their image and are not staged again.
                    val favorite = Category.CLIPBOARD in replace ||
                        !current.clips.any { clipEquivalent(it, clip) }
                    if (favorite) {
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
                        // The clip takes the id and image returned by staging, not the archived
                        // ones.
                        clip = clip.copy(id = prepared.id, image = prepared.image)
                    }
                }
                clip
            }
            result = result.copy(clips = clips)
        }
        if (Category.SETTINGS in selection.categories) {
            // Choosing SETTINGS requires the backup to contain settings, and a null value throws
            // here.
            val sourceSettings = requireNotNull(source.settings)
            val copied = hashMapOf<String, String>()
            val configuration = sourceSettings.value.configuration.copy(
                profiles = sourceSettings.value.configuration.profiles.map { profile ->
                    if (profile.appearance.backgroundImage.isEmpty()) return@map profile
                    // Profiles that share one background name are written to disk once and all
                    // point at the same new file.
                    val copy = copied.getOrPut(profile.appearance.backgroundImage) {
                        // Each copy gets a fresh random name that fits BACKGROUND_NAME, so a later
                        // backup of these settings passes decode().
                        val name = "background-${UUID.randomUUID()}.jpg"
                        val target = safeBackground(name)
                        check(!target.exists())
                        // The name is recorded with transferAssets before any byte is written.
                        transferAssets.record("background/$name")
                        val bytes = source.assets.getValue("backgrounds/${profile.appearance.backgroundImage}")
                        // AtomicFile keeps a failed write from leaving a partial file at target.
                        // failWrite runs on any Throwable, and the error is still rethrown.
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
                clips.mapNotNull(SavedClip::image)
                    .forEach { image ->
                        images.transferOriginal(image)
                        // After the original is transferred, a thumbnail must exist for the blob.
                        check(images.thumbnail(image.blobId) != null)
                    }
                clipboard.transferReplace(clips)
            }
            Category.REMINDERS -> reminders.transferReplace(BackupFormat.decodeReminderState(bytes))
            else -> {
                val payload = BackupFormat.decodeSettings(bytes)
                // Each non-clipboard, non-note, non-reminder entry must declare exactly this one
                // category name.
                require(payload.categories == setOf(category.name))
                val current = settings.transferSnapshot()
                val value = payload.value
                // Only the fields owned by this category are replaced. The rest of the current
                // snapshot is kept.
                val next = when (category) {
                    Category.SETTINGS -> current.copy(configuration = value.configuration, options = value.options)
                    Category.WORDS -> current.copy(personalWords = value.personalWords)
                    Category.PHRASES -> current.copy(phrases = value.phrases)
                    Category.PRACTICE -> current.copy(practiceRecords = value.practiceRecords)
                    Category.MACROS -> current.copy(macros = value.macros, macroUsage = value.macroUsage)
                    // These cases are handled by the outer when and cannot reach this branch.
                    Category.NOTES, Category.CLIPBOARD, Category.REMINDERS -> error("Unsupported category")
                }
                // The background files are read back from disk, capped at 8 MiB, and validated
                // before the settings that reference them are stored.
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
        require(
            archive.createdAt >= 0L && archive.sourceVersion.length in 1..128
        )
        requireValidUnicode(archive.sourceVersion)
        require(archive.entries.isNotEmpty() && archive.entries.size <= 4096)
        // The total is summed as Long so that 4096 entries cannot overflow Int. This 63 MiB total
        // is stricter than the 64 MiB per-entry limit below.
        require(archive.entries.values.sumOf { it.size.toLong() } <= 63L * 1024 * 1024)
        archive.entries.forEach { (name, bytes) ->
            require(bytes.isNotEmpty() && bytes.size <= 64 * 1024 * 1024)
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
                // require(add) rejects two clips pointing at the same blobId. Backgrounds below
                // use plain add because distinct() already removed repeats.
                require(add(entry))
                ClipboardImageStore.validateTransfer(
                    checkNotNull(assets[entry]) { "Clipboard image is missing" },
                    image
                )
            }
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
            // The referenced set must equal the archive's asset keys exactly, so a missing entry
            // and an extra unreferenced entry are both rejected.
            require(this == assets.keys) { "Backup contains an unreferenced image" }
        }
        val owned = mutableMapOf<String, ByteArray>()
        // Asset bytes are copied into the payload. If any step fails, the copies are zero-filled
        // before the error is rethrown, and a payload with no categories is refused.
        return runCatching {
            assets.forEach { (name, bytes) -> owned[name] = bytes.copyOf() }
            Payload(notes, clips, reminders, settings, owned).also {
                require(categories(it).isNotEmpty())
            }
        }.getOrElse { error ->
            owned.values.forEach { it.fill(0) }
            throw error
        }
    }

    /**
     * Ids are not compared, because staged clips receive new ids.
     */
    private fun clipEquivalent(first: SavedClip, second: SavedClip): Boolean {
        val firstImage = first.image
        val secondImage = second.image
        return first.text == second.text &&
            first.created == second.created &&
            first.pinned == second.pinned &&
            when {
                // If both images are null the clips match. If only one is null they do not.
                firstImage == null || secondImage == null -> firstImage == secondImage
                else -> firstImage.mime == secondImage.mime &&
                    firstImage.width == secondImage.width &&
                    firstImage.height == secondImage.height &&
                    firstImage.bytes == secondImage.bytes &&
                    firstImage.digest == secondImage.digest
            }
    }

    private fun reminderEquivalent(first: Reminder, second: Reminder): Boolean {
        return first.title == second.title &&
            first.localTime == second.localTime &&
            first.repeat == second.repeat &&
            first.anchorDay == second.anchorDay
    }

    companion object {
        private val ROOT_ENTRIES = setOf("notes.json", "clipboard.json", "reminders.json", "settings.json")
        /**
         * Image entries must use a lowercase hyphenated UUID after "images/".
         */
        private val IMAGE_NAME = Regex("images/[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
        private val BACKGROUND_NAME = Regex("backgrounds/background-[A-Za-z0-9-]{1,64}\\.jpg")
    }
}
