/*
 * Keeps a list of draft items in one file, encrypted with AES-GCM under a keystore key named by
 * the alias. load reads the whole file, checks the version byte and decrypts with fixed associated
 * data; a missing file gives an empty list and any failure gives null. save and delete first load
 * the current list and refuse to write if that fails. write then re-encrypts the whole list,
 * commits it through AtomicFile and reads it back to confirm the bytes match. The permitted
 * callback is checked when save starts, when write starts and again just before the commit.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidAiWriteThreadDraftStore(
    path: File,
    private val alias: String
) {
    constructor(context: Context) : this(
        File(context.applicationContext.noBackupFilesDir, "ai-write-thread-drafts-v1.enc"),
        ALIAS
    )

    private val file = AtomicFile(path)

    internal fun load(): List<AiWriteThreadDrafts.Item>? = runCatching {
        val data = read() ?: return@runCatching emptyList()
        // Layout: version byte, 12-byte IV, then ciphertext with its 16-byte GCM tag.
        require(data.size >= 29 && data[0] == 1.toByte())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            existingKey() ?: error("Unavailable key"),
            GCMParameterSpec(128, data, 1, 12)
        )
        cipher.updateAAD(aad)
        // doFinal checks the GCM tag, so a changed file, different associated data or a replaced
        // key throws here and load returns null.
        val serialized = cipher.doFinal(
            data,
            13,
            data.size - 13
        )
        // The plaintext buffer is zeroed even when decode throws.
        try {
            AiWriteThreadDrafts.decode(serialized)
        } finally { serialized.fill(0) }
    }.getOrNull()

    internal fun save(
        item: AiWriteThreadDrafts.Item,
        permitted: () -> Boolean = { true }
    ): Boolean {
        if (!permitted()) return false
        val current = load() ?: return false
        // An existing entry with the same id is dropped and the new item is appended, so an update
        // moves that id to the end.
        val next = current.filterNot { it.id == item.id } + item
        // The cap counts after replacement, so updating one of 40 existing ids still succeeds,
        // while adding a 41st id fails.
        if (next.size > 40) return false
        return write(next, permitted)
    }

    internal fun delete(id: String): Boolean {
        val current = load() ?: return false
        // Deleting an absent id counts as success and leaves the file untouched.
        if (current.none { it.id == id }) return true
        return write(current.filterNot { it.id == id })
    }

    private fun write(
        items: List<AiWriteThreadDrafts.Item>,
        permitted: () -> Boolean = { true }
    ): Boolean = runCatching {
        check(permitted())
        val serialized = AiWriteThreadDrafts.encode(items)
        val payload = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed, so the keystore generates a random 12-byte one, as the key's
            // randomized-encryption setting requires.
            cipher.init(Cipher.ENCRYPT_MODE, existingKey() ?: generateKey())
            cipher.updateAAD(aad)
            val iv = cipher.iv
            require(iv.size == 12)
            byteArrayOf(1) + iv + cipher.doFinal(serialized)
        } finally {
            serialized.fill(0)
        }
        val output = file.startWrite()
        try {
            output.write(payload)
            // Data is synced before the final permission check, and if that check fails, failWrite
            // discards the new file and keeps the old one.
            output.fd.sync()
            check(permitted())
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
        // A read-back mismatch or read failure makes write return false even though the commit
        // happened.
        val persisted = read()
        persisted != null && persisted.contentEquals(payload)
    }.getOrDefault(false)

    private fun read(): ByteArray? {
        val stream = try { file.openRead() }
        catch (error: FileNotFoundException) {
            // If any AtomicFile file is present, the miss is treated as an error, so load returns
            // null instead of reporting an empty list.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists() ||
                File(file.baseFile.path + ".new").exists()) throw error
            return null
        }
        // The limit is 1,000,000 plus the 29 bytes of version, IV and tag.
        return stream.use { it.readNBytesBounded(1_000_029) }
    }

    private fun InputStream.readNBytesBounded(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val read = read(buffer)
            if (read < 0) break
            // A total of exactly limit is accepted, and one byte more throws.
            require(output.size() + read <= limit)
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }

    private fun existingKey(): SecretKey? {
        // load(null) must run before the keystore can be queried.
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return store.getKey(alias, null) as? SecretKey
    }

    private fun generateKey(): SecretKey {
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    companion object {
        private const val ALIAS = "speed.ai.write.thread.drafts.v1"
        private val aad = "Speed Keyboard / AI Write thread drafts v1".toByteArray(Charsets.UTF_8)
    }
}
