package com.braberia.speedkeyboard.ai

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidAiChatHistoryBackend(
    private val path: File,
    private val keyAlias: String = KEY_ALIAS,
) : AiChatHistoryBackend {
    /**
     * Every instance returns the same companion object, so callers that synchronize on it are
     * serialized across all instances in the process, whatever their path or alias.
     */
    override val lock: Any
        get() = processLock

    private fun <T> database(block: (SQLiteDatabase) -> T): T {
        val db = SQLiteDatabase.openOrCreateDatabase(path, null)
        try {
            db.rawQuery("PRAGMA secure_delete=ON", null).use { check(it.moveToFirst() && it.getInt(0) == 1) }
            db.execSQL("PRAGMA synchronous=FULL")
            val pageSize = db.rawQuery("PRAGMA page_size", null).use { c ->
                check(c.moveToFirst())
                c.getInt(0).also { require(it in 512..65_536) }
            }
            // Caps the file at 64 MiB of pages; with a 4096-byte page size this is 16384 pages,
            // and the range check above keeps the divisor nonzero.
            db.rawQuery("PRAGMA max_page_count=${(64 * 1024 * 1024) / pageSize}", null).use { it.moveToFirst() }
            db.execSQL("CREATE TABLE IF NOT EXISTS state (id INTEGER PRIMARY KEY CHECK(id=1), payload BLOB NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS chats (id TEXT PRIMARY KEY, payload BLOB NOT NULL)")
            return block(db)
        } finally {
            db.close()
        }
    }

    override fun readIndex(): AiChatHistoryIndex? =
        runCatching {
            database { db ->
                db.rawQuery("SELECT length(payload), payload FROM state WHERE id=1", null).use { c ->
                    if (c.moveToFirst()) {
                        val length = c.getInt(0)
                        // Stored payloads outside 29 to 150029 bytes are rejected before the blob
                        // is fetched, and the exception becomes a null result.
                        require(length in 29 until 150_030)
                        val payload = c.getBlob(1)
                        // Reads never create a key, so a missing key makes the whole read return
                        // null.
                        val key = existingKey() ?: error("Unavailable key")
                        val plain = AiChatHistoryEncryption.decrypt(payload, key, "index")
                        try {
                            AiChatHistoryCodec.decodeIndex(plain)
                        } finally {
                            plain.fill(0)
                        }
                    } else {
                        // With no index row, any leftover chat rows fail the check and the read
                        // returns null; an empty table yields a fresh empty index.
                        db.rawQuery("SELECT count(*) FROM chats", null).use { c ->
                            check(c.moveToFirst() && c.getLong(0) == 0L)
                        }
                        AiChatHistoryIndex()
                    }
                }
            }
        }.getOrNull()

    override fun readEntry(id: String): AiChatHistoryEntry? =
        runCatching {
            database { db ->
                require(BoundedAiChatHistoryStore.validId(id))
                db.rawQuery("SELECT length(payload), payload FROM chats WHERE id=?", arrayOf(id)).use { c ->
                    if (!c.moveToFirst()) null else {
                        val length = c.getInt(0)
                        require(length in 29 until 400_030)
                        val payload = c.getBlob(1)
                        val key = existingKey() ?: error("Unavailable key")
                        // Each entry is decrypted with its own id as the label, matching the id
                        // passed when it was encrypted.
                        val plain = AiChatHistoryEncryption.decrypt(payload, key, id)
                        try {
                            AiChatHistoryCodec.decodeEntry(plain)
                        } finally {
                            plain.fill(0)
                        }
                    }
                }
            }
        }.getOrNull()

    override fun write(index: AiChatHistoryIndex, entry: AiChatHistoryEntry?): Boolean =
        writeWhile(index, entry) { true }

    override fun writeWhile(index: AiChatHistoryIndex, entry: AiChatHistoryEntry?, permitted: () -> Boolean): Boolean {
        var indexPlain: ByteArray? = null
        var entryPlain: ByteArray? = null
        return try {
            // Checked again inside the transaction before commit; a false result there throws, the
            // transaction rolls back, and the write returns false.
            if (!permitted()) return false
            indexPlain = AiChatHistoryCodec.encodeIndex(index)
            val key = key()
            val indexPayload = AiChatHistoryEncryption.encrypt(indexPlain, key, "index")
            entryPlain = entry?.let(AiChatHistoryCodec::encodeEntry)
            val entryPayload = entryPlain?.let { AiChatHistoryEncryption.encrypt(it, key, entry!!.id) }
            database { db ->
                db.beginTransaction()
                try {
                    if (entry != null && entryPayload != null) {
                        val values = ContentValues().apply {
                            put("id", entry.id)
                            put("payload", entryPayload)
                        }
                        // Delete-then-insert replaces any existing row for this id; a failed
                        // insert throws, which rolls back the transaction and yields false.
                        db.delete("chats", "id=?", arrayOf(entry.id))
                        db.insertOrThrow("chats", null, values)
                    }
                    db.delete("state", null, null)
                    db.insertOrThrow("state", null, ContentValues().apply {
                        put("id", 1)
                        put("payload", indexPayload)
                    })
                    // Chats whose ids are not listed in the index are pruned; an empty index
                    // removes all chats.
                    if (index.entries.isEmpty()) {
                        db.delete("chats", null, null)
                    } else {
                        val placeholders = index.entries.joinToString(",") { "?" }
                        db.delete("chats", "id NOT IN ($placeholders)", index.entries.map { it.id }.toTypedArray())
                    }
                    check(permitted())
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // After commit, the rows are read back and compared byte for byte with what was
                // written; a mismatch or missing row returns false.
                db.rawQuery("SELECT payload FROM state WHERE id=1", null).use { c ->
                    check(c.moveToFirst() && c.getBlob(0).contentEquals(indexPayload))
                }
                if (entry != null && entryPayload != null) {
                    db.rawQuery("SELECT payload FROM chats WHERE id=?", arrayOf(entry.id)).use { c ->
                        check(c.moveToFirst() && c.getBlob(0).contentEquals(entryPayload))
                    }
                }
                true
            }
        } catch (_: Exception) {
            false
        } finally {
            // Plaintext buffers are zeroed on every exit path, including the early return and any
            // exception.
            indexPlain?.fill(0)
            entryPlain?.fill(0)
        }
    }

    private fun existingKey(): SecretKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return keyStore.getKey(keyAlias, null) as? SecretKey
    }

    /**
     * Creates the keystore key on the first write when none exists under the alias: AES-256 for
     * GCM with no padding, requiring randomized encryption.
     */
    private fun key(): SecretKey = existingKey() ?: KeyGenerator
        .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(KeyGenParameterSpec.Builder(
                keyAlias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build())
            generateKey()
        }

    companion object {
        private const val KEY_ALIAS = "speed.ai.chat.history.v1"
        private val processLock = Any()
    }
}
