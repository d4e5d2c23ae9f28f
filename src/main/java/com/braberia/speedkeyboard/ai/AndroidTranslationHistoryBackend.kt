/*
 * Keeps the translation history in one file encrypted with an AES key held in the Android
 * keystore, passing data through TranslationHistoryCodec and TranslationHistoryEncryption. Any
 * failure marks the file's path as failed for the rest of the process, after which reads return
 * null and writes return false.
 */
package com.braberia.speedkeyboard.ai

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

internal class AndroidTranslationHistoryBackend(path: File) : TranslationHistoryBackend {
    private val file = AtomicFile(path)
    private val identity = path.absolutePath
    /**
     * Every instance returns the same companion object, so callers locking on it are serialized
     * across all backends in the process.
     */
    override val lock: Any get() = processLock
    override fun read(): TranslationHistorySnapshot? {
        if (identity in failed) return null
        return try {
            // A missing file with no .bak or .new sibling means no history yet, giving an empty
            // snapshot; a payload without a stored key gives null.
            val payload = readPayload() ?: return TranslationHistorySnapshot()
            val plain = TranslationHistoryEncryption.decrypt(payload, existingKey() ?: return null)
            try { TranslationHistoryCodec.decode(plain) } finally { Arrays.fill(plain, 0) }
        } catch (_: Exception) { null }
    }
    override fun write(snapshot: TranslationHistorySnapshot): Boolean {
        if (identity in failed) return false
        var plain: ByteArray? = null
        return try {
            plain = TranslationHistoryCodec.encode(snapshot)
            val payload = TranslationHistoryEncryption.encrypt(plain, key())
            // The payload is synced before finishWrite commits it; on error failWrite discards the
            // partial write and the outer catch marks the path failed.
            val stream = file.startWrite(); try { stream.write(payload); stream.fd.sync(); file.finishWrite(stream) }
            catch (error: Exception) { file.failWrite(stream); throw error }
            // Reading the committed bytes back confirms the write; a missing or different payload
            // returns false.
            val saved = readPayload()
            (saved != null && Arrays.equals(saved, payload)).also { if (!it) failed += identity }
        } catch (_: Exception) { failed += identity; false }
        finally { plain?.let { Arrays.fill(it, 0) } }
    }
    private fun readPayload(): ByteArray? {
        val stream = try {
            file.openRead()
        } catch (error: FileNotFoundException) {
            // A leftover base, .bak or .new file means data may exist but can't be opened, so read
            // reports null rather than an empty history.
            if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists() || File(file.baseFile.path + ".new").exists()) throw error
            return null
        }
        return stream.use { input -> ByteArrayOutputStream().use {
            // Upper bound on the size of a stored payload.
            val buffer = ByteArray(4096); var count: Int; while (input.read(buffer).also { count = it } >= 0) { require(it.size() + count <= 1_000_029); it.write(buffer, 0, count) }; it.toByteArray()
        } }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun existingKey(): SecretKey? = keyStore().getKey(KEY_ALIAS, null) as? SecretKey
    /**
     * Creates a 256-bit AES key restricted to GCM, no padding and randomized encryption only when
     * none is stored.
     */
    private fun key(): SecretKey = existingKey() ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
        init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setRandomizedEncryptionRequired(true).build()); generateKey()
    }
    companion object { private val processLock = Any(); private val failed = mutableSetOf<String>(); private const val KEY_ALIAS = "speed.translation.history.v1" }
}
