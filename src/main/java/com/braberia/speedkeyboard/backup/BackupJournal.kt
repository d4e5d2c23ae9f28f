/*
 * Keeps one on-disk journal of up to eight categorised before/after byte pairs, with each payload
 * encrypted and written through AtomicFile. write first re-reads any existing journal.
 * writeVerified then validates the changes, streams a versioned record with a SHA-256 of each
 * ciphertext, and decrypts the staged file back against the input both before and after
 * committing. It finally deletes leftover .bak and .new siblings. read accepts version 1 payloads
 * stored as-is and rewrites them as version 2; categories lists names without decrypting, and
 * forget removes categories by rewriting or clearing the journal.
 */
package com.braberia.speedkeyboard.backup

import android.content.Context
import android.util.AtomicFile
import com.braberia.speedkeyboard.security.PrivateContentCipher
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

class BackupJournal(
    context: Context,
    private val beforeStageVerification: (File) -> Unit = {}
) {
    data class Change(
        val category: String,
        val before: ByteArray,
        val after: ByteArray
    )

    private val file = AtomicFile(File(context.filesDir, NAME))

    // Counts the AtomicFile siblings too, so an interrupted write still reports a journal.
    fun exists(): Boolean = listOf(
        file.baseFile,
        File(file.baseFile.path + ".bak"),
        File(file.baseFile.path + ".new")
    ).any(File::exists)

    fun write(changes: List<Change>) {
        synchronized(lock) {
            // Reading first makes a corrupt existing journal throw before anything replaces it,
            // and a version 1 journal is migrated by read along the way.
            if (exists()) read()
            writeVerified(changes)
        }
    }

    private fun writeVerified(changes: List<Change>) {
        require(
            changes.isNotEmpty() && changes.size <= 8 &&
                changes.map { it.category }.distinct().size == changes.size
        )
        // Each change counts both payloads plus 256 bytes; eight changes of 1 MiB each way total 8
        // × (2097152 + 256) = 16779264, under the limit.
        require(changes.sumOf { it.before.size.toLong() + it.after.size + 256L } <= MAX_BYTES - 16L)
        changes.forEach {
            require(it.category in CATEGORIES)
            require(it.before.size in 1..MAX_ENTRY && it.after.size in 1..MAX_ENTRY)
        }
        val output = file.startWrite()
        try {
            DataOutputStream(output).apply {
                writeInt(MAGIC)
                writeInt(2)
                writeInt(changes.size)
                changes.forEach { change ->
                    writeUTF(change.category)
                    // Index 0 is the before payload and 1 the after payload; verifyStaged and read
                    // rebuild the same category and index string when decrypting.
                    listOf(change.before, change.after).forEachIndexed { index, bytes ->
                        val encrypted = PrivateContentCipher.encrypt(
                            bytes,
                            "backup-journal:${change.category}:$index"
                        )
                        // Each payload record is a length int, a 32-byte SHA-256 of the
                        // ciphertext, then the ciphertext.
                        writeInt(encrypted.size)
                        write(digest(encrypted))
                        write(encrypted)
                    }
                }
                flush()
            }
            output.fd.sync()
            // Uses the .new sibling when it is a regular file, otherwise the base file, so
            // verification reads wherever startWrite put the bytes.
            val stagedFile = File(file.baseFile.path + ".new").takeIf(File::isFile)
                ?: file.baseFile
            beforeStageVerification(stagedFile)
            verifyStaged(stagedFile, changes)
            file.finishWrite(output)
        } catch (throwable: Throwable) {
            file.failWrite(output)
            throw throwable
        }
        // Checks the committed base file again after finishWrite has moved it into place.
        verifyStaged(file.baseFile, changes)
        // Leftover .bak/.new files may still hold plaintext, so a failed
        // removal is reported as an error.
        listOf(".bak", ".new").forEach { suffix ->
            val stale = File(file.baseFile.path + suffix)
            if (stale.exists() && !stale.delete()) {
                throw IllegalStateException(
                    "Encrypted recovery data saved; plaintext cleanup needs retry"
                )
            }
        }
    }

    // Decrypts every payload and compares it with the bytes that were meant to be written, zeroing
    // each decrypted buffer even when the comparison fails.
    private fun verifyStaged(staged: File, changes: List<Change>) {
        staged.inputStream().use { raw ->
            val fileSize = raw.channel.size()
            require(fileSize <= MAX_DISK_BYTES)
            DataInputStream(raw).apply {
                check(readInt() == MAGIC)
                check(readInt() == 2)
                check(readInt() == changes.size)
                changes.forEach { expected ->
                    check(readUTF() == expected.category)
                    listOf(expected.before, expected.after).forEachIndexed { index, plain ->
                        val length = readInt()
                        require(length in 33..(MAX_ENTRY + 33))
                        val storedDigest = ByteArray(32)
                        readFully(storedDigest)
                        val encrypted = ByteArray(length)
                        readFully(encrypted)
                        check(MessageDigest.isEqual(storedDigest, digest(encrypted)))
                        val actual = PrivateContentCipher.decrypt(
                            encrypted,
                            "backup-journal:${expected.category}:$index"
                        )
                        try {
                            check(actual.contentEquals(plain))
                        } finally {
                            actual.fill(0)
                        }
                    }
                }
                // Any trailing byte means the file is not exactly what was written.
                check(read() == -1)
            }
        }
    }

    fun read(): List<Change> = synchronized(lock) {
        val out = mutableListOf<Change>()
        file.openRead().use { raw ->
            val fileSize = raw.channel.size()
            // An empty or oversized file is rejected before any parsing.
            require(fileSize in 1..MAX_DISK_BYTES.toLong())
            val input = DataInputStream(raw)
            require(input.readInt() == MAGIC)
            val version = input.readInt()
            require(version in 1..2)
            val count = input.readInt()
            require(count in 1..8)
            var payloadBytes = 0L
            fun readPayload(category: String, index: Int): ByteArray {
                val length = input.readInt()
                // Adds the 4-byte length and 32-byte digest to the payload size, so a 100-byte
                // payload adds 136.
                payloadBytes += length + 36L
                require(
                    length in 1..(MAX_ENTRY + 33) &&
                        length.toLong() + 32L <= raw.channel.size() - raw.channel.position() &&
                        payloadBytes <= MAX_DISK_BYTES
                )
                val storedDigest = ByteArray(32)
                input.readFully(storedDigest)
                val stored = ByteArray(length)
                input.readFully(stored)
                require(MessageDigest.isEqual(storedDigest, digest(stored)))
                val plain = if (version == 1) stored else
                    PrivateContentCipher.decrypt(
                        stored,
                        "backup-journal:$category:$index"
                    )
                require(plain.size in 1..MAX_ENTRY)
                return plain
            }
            repeat(count) {
                val category = input.readUTF()
                require(category in CATEGORIES && out.none { it.category == category })
                out += Change(
                    category,
                    readPayload(category, 0),
                    readPayload(category, 1)
                )
            }
            require(input.read() == -1)
            // Rewrites a version 1 journal in version 2 form; synchronized is reentrant, so
            // holding the lock here is fine.
            if (version == 1) writeVerified(out)
        }
        return out
    }

    fun categories(): Set<String> = synchronized(lock) {
        if (!exists()) return emptySet()
        file.openRead().use { raw ->
            val fileSize = raw.channel.size()
            require(fileSize in 1..MAX_DISK_BYTES.toLong())
            DataInputStream(raw).run {
                require(readInt() == MAGIC)
                val version = readInt()
                require(version in 1..2)
                // Version 1 falls back to the full read, which also migrates the file.
                if (version == 1) return this@BackupJournal.read().map(Change::category).toSet()
                val count = readInt()
                require(count in 1..8)
                val names = linkedSetOf<String>()
                repeat(count) {
                    val category = readUTF()
                    require(category in CATEGORIES && names.add(category))
                    repeat(2) {
                        val length = readInt()
                        require(length in 33..(MAX_ENTRY + 33))
                        // Skips the digest and ciphertext by seeking; DataInputStream does not
                        // buffer, so the channel position matches what readInt and readUTF
                        // consumed.
                        val next = raw.channel.position() + 32L + length
                        require(next <= fileSize)
                        raw.channel.position(next)
                    }
                }
                // No trailing bytes may follow the last entry.
                require(raw.channel.position() == fileSize)
                return names
            }
        }
    }

    fun clear() = synchronized(lock) {
        file.delete()
        // Throws if any sibling survives, so callers learn that recovery data is still on disk.
        check(!exists()) { "Recovery data could not be removed; retry recovery before another restore" }
    }

    companion object {
        const val NAME = "speed-transfer-journal.bin"
        private const val MAGIC = 1397445194
        const val MAX_ENTRY = 8 * 1024 * 1024
        const val MAX_BYTES = 32 * 1024 * 1024
        /**
         * Allows 33 bytes more than MAX_BYTES for each of the up to 16 payloads, which is eight
         * changes times two.
         */
        private const val MAX_DISK_BYTES = MAX_BYTES + 16 * 33
        private val CATEGORIES = setOf(
            "NOTES", "CLIPBOARD", "REMINDERS", "SETTINGS",
            "WORDS", "MACROS", "PHRASES", "PRACTICE"
        )
        /**
         * Kept in the companion so every instance, and forget, share one lock; nested calls such
         * as write into read or forget into write re-enter it.
         */
        private val lock = Any()

        fun digest(bytes: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Keeps entries whose category is not in categories; when none remain the journal is
         * deleted instead of rewritten, because writeVerified rejects an empty list.
         */
        fun forget(context: Context, categories: Set<String>) = synchronized(lock) {
            val journal = BackupJournal(context)
            if (journal.exists()) {
                val remaining = journal.read().filterNot { it.category in categories }
                if (remaining.isEmpty()) journal.clear() else journal.write(remaining)
            }
        }
    }
}
