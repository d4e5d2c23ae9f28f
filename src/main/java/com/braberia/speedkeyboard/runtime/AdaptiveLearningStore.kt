/*
 * Stores learned word counts and rejected correction pairs in one binary file under no-backup
 * storage, replaced as a whole through AtomicFile. Each public operation holds one lock shared by
 * all instances, reads the entire file, transforms it with AdaptiveVocabulary or
 * CorrectionPreferences, then rewrites it. Companion counters let callers detect changes: revision
 * moves on every successful write, preferenceRevision only when rejections change, and epoch on
 * clear. An observe or reject call that carries an older epoch is then dropped.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.prediction.AdaptiveVocabulary
import com.braberia.speedkeyboard.core.prediction.CorrectionPreferences
import com.braberia.speedkeyboard.core.prediction.LearnedCount
import com.braberia.speedkeyboard.core.prediction.RejectedWordPair
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException

class AdaptiveLearningStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.noBackupFilesDir, "adaptive-vocabulary-v1.bin"))

    /**
     * The -1 revisions are what read() returns; only snapshotData fills in the live counters.
     */
    data class Snapshot(
        val words: List<LearnedCount> = emptyList(),
        val rejected: List<RejectedWordPair> = emptyList(),
        val revision: Long = -1L,
        val preferenceRevision: Long = -1L
    )

    fun snapshot(): List<LearnedCount> = snapshotData().words

    /**
     * Expired entries are filtered out on every read, even though the file still holds them until
     * the next write.
     */
    fun snapshotData(): Snapshot = synchronized(lock) {
        val value = read()
        Snapshot(value.words.filter { AdaptiveVocabulary.valid(it, today()) }, value.rejected.filter { CorrectionPreferences.valid(it, today()) }, revision, preferenceRevision)
    }

    @Throws(IOException::class)
    fun observe(word: String, previous: String?, language: String, expectedEpoch: Long, explicitLiteral: Boolean = false, allowed: () -> Boolean) { synchronized(lock) {
        // Both checks are repeated before writing, so nothing is persisted if allowed() turns
        // false while the new list is computed.
        if (expectedEpoch != epoch || !allowed()) return
        val current = read()
        val next = current.copy(words = AdaptiveVocabulary.observe(current.words, word, previous, language, today(), explicitLiteral))
        if (expectedEpoch == epoch && allowed()) write(next)
    } }

    @Throws(IOException::class)
    fun reject(original: String, replacement: String, language: String, expectedEpoch: Long, allowed: () -> Boolean) { synchronized(lock) {
        if (expectedEpoch != epoch || !allowed()) return
        val current = read()
        val next = current.copy(rejected = CorrectionPreferences.reject(current.rejected, original, replacement, language, today()))
        // The flag compares the lists by value, so a reject that leaves the pairs unchanged still
        // bumps revision but not preferenceRevision.
        if (expectedEpoch == epoch && allowed()) write(next, next.rejected != current.rejected)
    } }

    @Throws(IOException::class)
    private fun write(value: Snapshot, preferencesChanged: Boolean = false) {
        val day = today()
        // Expired entries are dropped here as well, so the file never keeps anything already
        // invalid on this day.
        val words = value.words.filter { AdaptiveVocabulary.valid(it, day) }
        val rejected = value.rejected.filter { CorrectionPreferences.valid(it, day) }
        // Format version 3: words (with explicit-acceptance flag) followed by rejected pairs.
        val bytes = ByteArrayOutputStream().also { bytes -> DataOutputStream(bytes).use { out ->
            out.writeInt(3)
            out.writeInt(words.size)
            words.forEach { out.writeUTF(it.language); out.writeUTF(it.previous); out.writeUTF(it.word); out.writeInt(it.count); out.writeLong(it.day); out.writeBoolean(it.explicitlyAccepted) }
            out.writeInt(rejected.size); rejected.forEach { out.writeUTF(it.language); out.writeUTF(it.original); out.writeUTF(it.replacement); out.writeInt(it.count); out.writeLong(it.day) }
        } }.toByteArray()
        // The 4 MiB cap matches the read bound; a larger payload throws before the file is
        // touched.
        require(bytes.size <= 4 * 1024 * 1024)
        val output = file.startWrite()
        // The counters advance only after finishWrite succeeds; any failure rolls back the pending
        // file and rethrows.
        try { output.write(bytes); file.finishWrite(output); revision++; if (preferencesChanged) preferenceRevision++ }
        catch (exception: Exception) { file.failWrite(output); throw exception }
    }

    fun clear() = synchronized(lock) {
        epoch++; revision++; preferenceRevision++ ; file.delete()
        // Confirms that the base, backup and temporary files are all gone; otherwise it throws
        // IllegalStateException after the counters have already moved.
        check(listOf(file.baseFile, File(file.baseFile.path + ".bak"), File(file.baseFile.path + ".new")).none { it.exists() })
    }

    private fun read(): Snapshot = try { file.openRead().use { input ->
        DataInputStream(ByteArrayInputStream(input.readBytesBounded(4 * 1024 * 1024))).use { stream ->
            val version = stream.readInt()
            // Version 1 has no rejected pairs and version 2 no acceptance flag; both still load
            // with defaults.
            require(version in 1..3)
            val wordCount = stream.readInt(); require(wordCount in 0..6000)
            val words = List(wordCount) { LearnedCount(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readInt(), stream.readLong(), if (version >= 3) stream.readBoolean() else false) }
            val rejected = if (version >= 2) { val n = stream.readInt(); require(n in 0..512); List(n) { RejectedWordPair(stream.readUTF(), stream.readUTF(), stream.readUTF(), stream.readInt(), stream.readLong()) } } else emptyList()
            // Leftover bytes count as corruption, and any exception yields an empty Snapshot
            // instead of failing.
            require(stream.available() == 0)
            Snapshot(words, rejected)
        }
    } } catch (_: Exception) { Snapshot() }

    companion object {
        private val lock = Any()
        @Volatile var revision = 0L
            private set
        @Volatile var preferenceRevision = 0L
            private set
        @Volatile var epoch = 0L
            private set
        /**
         * Whole days since the Unix epoch in UTC; for example, 172,800,000 ms gives day 2.
         */
        fun today() = System.currentTimeMillis() / 86_400_000L
    }
}
