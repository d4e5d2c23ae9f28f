/*
 * Persists AppSettings as an encoded JSON file through AtomicFile, with a second file holding the
 * settings that were current before the latest save, and two marker files recording whether two
 * one-time migrations have run. Every public entry point runs under one lock kept in the companion
 * object, so all instances in the process serialize their reads and writes. Loading applies any
 * pending migration and saves the result. Each save checks the markers, can copy the current file
 * to the previous one, writes, marks both migrations done, publishes the active profile and
 * notifies observers. A per-path generation counter, advanced only by transferReplace, lets update
 * reject edits based on a snapshot read before a restore.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.backup.BackupJournal
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.FrenchProfilePreset
import com.braberia.speedkeyboard.core.config.SettingsCodec
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.io.File

class SettingsStore(private val context: Context) {
    private val file = AtomicFile(File(context.filesDir, "speed-settings-v1.json"))
    private val previous = AtomicFile(File(context.filesDir, "speed-settings-previous.json"))
    /**
     * Observers and generation counters are keyed by this absolute path, so every instance using
     * the same files directory shares them.
     */
    private val transferKey = file.baseFile.absolutePath
    private val migrations = AtomicFile(File(context.filesDir, "speed-settings-migrations-v1"))
    private val frenchMigration = AtomicFile(File(context.filesDir, "speed-french-profile-migration-v1"))

    private fun typingMigrationDone() = migrations.isDone() >= TYPING_MIGRATION

    /**
     * Returns 0 when neither the base file nor its .bak exists. Otherwise it parses at most 16
     * bytes as an integer and throws on text that is not a number or on a value below 1. A corrupt
     * marker therefore stops loading and saving instead of silently rerunning the migration.
     */
    private fun AtomicFile.isDone(): Int {
        if (!hasRecoverableFile()) return 0
        return openRead().use { String(it.readBytesBounded(16)).toIntOrNull() }
            ?.also { require(it >= 1) { "Local migration marker is invalid" } }
            ?: throw IllegalArgumentException("Local migration marker is invalid")
    }

    /**
     * Writes the same number as TYPING_MIGRATION, so typingMigrationDone reads true afterwards.
     */
    private fun markTypingMigrationDone() {
        if (!typingMigrationDone()) write(migrations, "22".toByteArray())
    }

    private fun frenchMigrationDone() = frenchMigration.isDoneFlag()

    /**
     * A missing file means not done. A present file must contain exactly "1", otherwise require
     * throws, so this never returns false for an existing marker.
     */
    private fun AtomicFile.isDoneFlag(): Boolean {
        if (!hasRecoverableFile()) return false
        return openRead().use { String(it.readBytesBounded(16)) == "1" }
            .also { require(it) { "French profile migration marker is invalid" } }
    }

    private fun markFrenchMigrationDone() {
        if (!frenchMigrationDone()) write(frenchMigration, byteArrayOf('1'.code.toByte()))
    }

    /**
     * On any failure, failWrite discards the partial write so the previous base file stays
     * readable, and the exception is rethrown.
     */
    private fun write(target: AtomicFile, bytes: ByteArray) {
        val output = target.startWrite()
        try {
            output.write(bytes)
            target.finishWrite(output)
        } catch (exception: Exception) {
            target.failWrite(output)
            throw exception
        }
    }

    data class Loaded(val settings: AppSettings, val generation: Long)
    class StaleTransferException : IllegalStateException(
        "Settings changed during restore. Reload restored settings before saving."
    )

    /**
     * The map lives only in memory, so this is 0 until transferReplace runs in the current
     * process.
     */
    fun transferGeneration(): Long = synchronized(lock) { transferGenerations[transferKey] ?: 0L }

    /**
     * Both values are read under the same lock, so the generation matches the settings returned.
     */
    fun loadWithTransferGeneration(): Loaded = synchronized(lock) {
        Loaded(load(), transferGeneration())
    }

    /**
     * Adding the same lambda twice registers it once. Closing removes it and drops the set once it
     * is empty.
     */
    fun observeChanges(observer: () -> Unit): AutoCloseable = synchronized(lock) {
        changeObservers.getOrPut(transferKey) { linkedSetOf() }.add(observer)
        AutoCloseable {
            synchronized(lock) { changeObservers[transferKey]?.apply { remove(observer); if (isEmpty()) changeObservers.remove(transferKey) } }
        }
    }

    private fun changed() {
        // Iterates a copy so an observer can close itself during the callback. runCatching keeps
        // one failing observer from skipping the rest.
        changeObservers[transferKey]?.toList()?.forEach { runCatching { it() } }
    }

    /**
     * synchronized is reentrant, so the action may call other locked methods of this store.
     */
    internal fun <T> withTransferLock(action: () -> T): T = synchronized(lock) { action() }

    /**
     * Reads the raw file with no migration and no profile publishing. A missing file yields
     * default settings.
     */
    internal fun transferSnapshot(): AppSettings = synchronized(lock) {
        if (file.hasRecoverableFile()) read(file) else AppSettings()
    }

    internal fun transferPreviousBackgrounds(): Set<String> = synchronized(lock) {
        if (previous.hasRecoverableFile()) {
            read(previous).configuration.profiles.map { it.appearance.backgroundImage }.toSet()
        } else emptySet()
    }

    /**
     * Unlike save, this never copies the old file into the previous slot.
     */
    internal fun transferReplace(settings: AppSettings) = synchronized(lock) {
        settings.validate()
        // Reading the markers first rejects corrupt ones before anything is written.
        typingMigrationDone()
        frenchMigrationDone()
        val encoded = SettingsCodec.encode(settings, true)
        // The generation advances before the write, so even a failed write invalidates generations
        // handed out earlier. incrementExact throws rather than wrapping on overflow.
        transferGenerations[transferKey] = Math.incrementExact(transferGeneration())
        write(file, encoded)
        markTypingMigrationDone()
        markFrenchMigrationDone()
        publishProfile(settings)
        changed()
    }

    private fun publishProfile(settings: AppSettings) {
        InterfaceText.syncProfile(context, settings.configuration.active)
    }

    fun load(): AppSettings = synchronized(lock) { loadLocked().also(::publishProfile) }

    private fun loadLocked(): AppSettings {
        synchronized(lock) {
            val macroSpaceMigrationDone = typingMigrationDone()
            val frenchProfileMigrationDone = frenchMigrationDone()
            // With no settings file, both migrations are marked done and defaults are returned
            // without creating the file.
            if (!file.hasRecoverableFile()) {
                if (!macroSpaceMigrationDone) markTypingMigrationDone()
                if (!frenchProfileMigrationDone) markFrenchMigrationDone()
                return AppSettings()
            }
            val original = read(file)
            val loadedSettings = if (frenchProfileMigrationDone) original
            else original.copy(configuration = FrenchProfilePreset.seed(
                original.configuration,
                previous.hasRecoverableFile().let { if (it) read(previous).configuration else null }
            ))
            // Inspects the raw bytes, because a needed macro-space migration may not show up as a
            // difference in the decoded settings.
            val macroSpaceChanged = file.openRead().use {
                SettingsCodec.needsMacroSpaceMigration(it.readBytesBounded(4 * 1024 * 1024))
            }
            // With the typing migration already done, the file is saved only if something changed.
            // Otherwise only the French marker, the one step still possibly pending, is written.
            if (macroSpaceMigrationDone) {
                if (macroSpaceChanged || loadedSettings != original) save(loadedSettings)
                else markFrenchMigrationDone()
                return loadedSettings
            }
            val migrated = loadedSettings.copy(
                options = RecommendedTypingPreset.apply(loadedSettings.options).copy(
                    trailingSpace = true
                )
            )
            // save also writes both markers, so the else branch only needs to write them when
            // nothing else changed.
            if (migrated != original || macroSpaceChanged) save(migrated)
            else {
                markTypingMigrationDone()
                markFrenchMigrationDone()
            }
            return migrated
        }
    }

    /**
     * Files larger than 4 MiB are rejected by readBytesBounded before decoding.
     */
    private fun read(source: AtomicFile): AppSettings = source.openRead().use {
        SettingsCodec.decode(it.readBytesBounded(4 * 1024 * 1024))
    }

    fun save(settings: AppSettings, keepPrevious: Boolean = true) {
        synchronized(lock) {
            // Reading the markers first rejects corrupt ones before anything is written.
            typingMigrationDone()
            frenchMigrationDone()
            // Both encodings happen before any write, so an encoding failure leaves every file
            // untouched.
            val encoded = SettingsCodec.encode(settings, true)
            if (keepPrevious && file.hasRecoverableFile()) {
                write(previous, SettingsCodec.encode(read(file), true))
            }
            write(file, encoded)
            markTypingMigrationDone()
            markFrenchMigrationDone()
            publishProfile(settings)
            changed()
        }
    }

    fun update(
        keepPrevious: Boolean = true,
        forgetTransferCategories: Set<String> = emptySet(),
        expectedTransferGeneration: Long? = null,
        transform: (AppSettings) -> AppSettings
    ): AppSettings = synchronized(lock) {
        // For example, a caller loads at generation 3, then a restore moves the counter to 4. An
        // update passing 3 then throws StaleTransferException.
        if (expectedTransferGeneration != null && expectedTransferGeneration != transferGeneration()) {
            throw StaleTransferException()
        }
        // Any unknown category name fails with IllegalArgumentException before loading.
        require(
            setOf("SETTINGS", "WORDS", "MACROS", "PHRASES", "PRACTICE").containsAll(forgetTransferCategories)
        )
        val current = loadLocked()
        val updated = transform(current)
        updated.validate()
        // A requested category is forgotten in the journal only if the transform actually changed
        // its fields.
        val lostCategories = forgetTransferCategories.filter { category ->
            when (category) {
                "SETTINGS" -> current.configuration != updated.configuration ||
                    current.options != updated.options
                "MACROS" -> current.macros != updated.macros ||
                    current.macroUsage != updated.macroUsage
                "PRACTICE" -> current.practiceRecords != updated.practiceRecords
                "WORDS" -> current.personalWords != updated.personalWords
                "PHRASES" -> current.phrases != updated.phrases
                else -> false
            }
        }.toSet()
        if (lostCategories.isNotEmpty()) {
            BackupJournal.forget(context, lostCategories)
        }
        save(updated, keepPrevious)
        updated
    }

    fun restorePrevious(): AppSettings = synchronized(lock) {
        require(previous.hasRecoverableFile()) { "No previous configuration is available" }
        // keepPrevious = false leaves the previous file as it is, so the current settings are
        // overwritten and not kept anywhere.
        read(previous).also { save(it, keepPrevious = false) }
    }

    fun clearPrevious() = synchronized(lock) { previous.deleteVerified() }

    /**
     * Marks both migrations done, so the next load returns defaults without running any migration.
     * The transfer generation is not changed.
     */
    fun clearAll() = synchronized(lock) {
        BackupJournal.forget(context, setOf("SETTINGS", "WORDS", "MACROS", "PHRASES", "PRACTICE"))
        file.deleteVerified()
        previous.deleteVerified()
        write(migrations, "22".toByteArray())
        write(frenchMigration, byteArrayOf('1'.code.toByte()))
        publishProfile(AppSettings())
        changed()
    }

    companion object {
        private val lock = Any()
        private val transferGenerations = mutableMapOf<String, Long>()
        private val changeObservers = mutableMapOf<String, MutableSet<() -> Unit>>()
        private const val TYPING_MIGRATION = 22
    }
}
