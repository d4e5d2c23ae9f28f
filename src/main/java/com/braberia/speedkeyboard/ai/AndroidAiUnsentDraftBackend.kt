/*
 * Keeps every draft slot's unsent snapshot in one encrypted file, using an AES key held in the
 * Android keystore. On write, the map is encoded, encrypted and written through AtomicFile with an
 * fsync, then read back to confirm it. On read, the file is loaded, decrypted with the existing
 * key and decoded. Both wipe the plaintext encoded bytes afterwards. Any failure makes read return
 * null or write return false instead of throwing, while a file that never existed reads as a
 * default snapshot for every slot.
 */
package com.braberia.speedkeyboard.ai

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import java.security.KeyStore

class AndroidAiUnsentDraftBackend(file: File) : AiUnsentDraftBackend {
    private val file = AtomicFile(file)

    override fun read(): Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>? {
        return try {
            val encrypted = readPayload()
            if (encrypted == null) {
                AiUnsentDraftSlot.entries.associateWith { AiUnsentDraftSnapshot() }
            } else {
                // A payload with no key cannot be decrypted, so this throws and read returns null;
                // no key is generated on the read path.
                val key = existingKey() ?: throw IllegalStateException()
                val encoded = AiUnsentDraftEncryption.decrypt(encrypted, key)
                try {
                    AiUnsentDraftCodec.decode(encoded)
                } finally {
                    encoded.fill(0)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    override fun write(values: Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>): Boolean {
        var encoded: ByteArray? = null
        return try {
            encoded = AiUnsentDraftCodec.encode(values)
            val encrypted = AiUnsentDraftEncryption.encrypt(encoded, key())
            val output = file.startWrite()
            try {
                output.write(encrypted)
                output.fd.sync()
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
            // Verify that what is now on disk is exactly what was written.
            readPayload().contentEquals(encrypted)
        } catch (_: Exception) {
            false
        } finally {
            // Runs even when encoding, encryption or the write throws, so the plaintext never
            // outlives the call.
            encoded?.fill(0)
        }
    }

    private fun readPayload(): ByteArray? {
        val input = try {
            file.openRead()
        } catch (error: FileNotFoundException) {
            // Missing data means "no drafts" only when no base file and no leftover .bak or .new
            // file exist; otherwise the failed open is rethrown so callers see an error, not empty
            // slots.
            if (!file.baseFile.exists() &&
                !File(file.baseFile.path + ".bak").exists() &&
                !File(file.baseFile.path + ".new").exists()
            ) {
                return null
            }
            throw error
        }
        return input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            try {
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // The limit is enforced before each append, so an oversized file throws
                    // IllegalArgumentException, which read turns into null and write into false.
                    require(output.size() + read <= 50029)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } finally {
                buffer.fill(0)
            }
        }
    }

    private fun existingKey(): SecretKey? {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        // The AndroidKeyStore must be loaded before getKey can be called; a null parameter
        // suffices for this provider.
        keyStore.load(null)
        return keyStore.getKey(KEY_ALIAS, null) as? SecretKey
    }

    private fun key(): SecretKey {
        // Reusing the stored key keeps earlier files readable; a new 256-bit AES-GCM key with
        // randomized encryption is created only when none exists.
        existingKey()?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .build())
        return generator.generateKey()
    }

    companion object {
        private const val KEY_ALIAS = "speed.unsent.ai.drafts.v1"
    }
}
