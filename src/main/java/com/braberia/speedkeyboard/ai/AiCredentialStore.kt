/*
 * Keeps one API key per provider, encrypted on the device and stored outside backups. `save`
 * checks and encodes the key, then encrypts it with AES-GCM. It uses a per-provider Android
 * Keystore key, created on first use, and writes the result atomically. `read` reverses these
 * steps, but it only uses a key that already exists. `delete` removes both the file and the key.
 * All methods hold one lock that is shared by every instance.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ai.AiProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AiCredentialStore(context: Context) {
    private val directory = File(context.noBackupFilesDir, "ai-credentials").apply {
        check(isDirectory || mkdirs())
    }

    private fun alias(provider: AiProvider) = "speed.ai.key.v1.${provider.name}"
    private fun file(provider: AiProvider) = AtomicFile(File(directory, "${provider.name}.enc"))
    private fun keyStore() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun existing(provider: AiProvider) = keyStore().getKey(alias(provider), null) as? SecretKey
    private fun key(provider: AiProvider): SecretKey = existing(provider) ?: KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        "AndroidKeyStore",
    ).apply {
        init(
            KeyGenParameterSpec.Builder(
                alias(provider),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
    }.generateKey()

    /**
     * True if either the file or its AtomicFile `.bak` backup exists; the Keystore key is not
     * checked, so a later `read` can still fail.
     */
    fun hasKey(provider: AiProvider): Boolean = synchronized(lock) { file(provider).baseFile.isFile || File("${file(provider).baseFile.path}.bak").isFile }

    fun save(provider: AiProvider, secret: CharArray) = synchronized(lock) {
        val secretBytes = try {
            // Allowing only '!'..'~' (printable ASCII, no space) means each char encodes to one
            // UTF-8 byte, so 4096 chars give at most 4096 plaintext bytes.
            require(secret.size in 8..4096 && secret.all { it in '!'..'~' }) { "Use a valid API key without whitespace" }
            Charsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(secret))
                .let { encoded ->
                    ByteArray(encoded.remaining()).also(encoded::get).also {
                        // Clears the encoder's buffer so the plaintext survives only in
                        // `secretBytes`, which is zeroed after encryption.
                        if (encoded.hasArray()) encoded.array().fill(0)
                    }
                }
        } finally {
            // The caller's array is wiped even when validation throws.
            secret.fill('\u0000')
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed because the key requires randomized encryption; the cipher picks the IV,
        // which is read back from `cipher.iv` below.
        cipher.init(Cipher.ENCRYPT_MODE, key(provider))
        // The provider name is the AAD, so a file copied under another provider's name fails the
        // tag check on `read`.
        cipher.updateAAD(provider.name.toByteArray(Charsets.UTF_8))
        val encrypted = try {
            cipher.doFinal(secretBytes)
        } finally {
            secretBytes.fill(0)
        }
        // Layout: format version byte, 12-byte IV, ciphertext with tag.
        val payload = ByteBuffer.allocate(1 + 12 + encrypted.size)
            .put(1)
            .put(cipher.iv.also { check(it.size == 12) })
            .put(encrypted)
            .array()
        val target = file(provider)
        // `finishWrite` replaces the old file only on success; `failWrite` drops the partial write
        // and keeps the previous payload.
        val output = target.startWrite()
        try {
            output.write(payload)
            target.finishWrite(output)
        } catch (t: Exception) {
            target.failWrite(output)
            throw t
        }
    }

    internal fun read(provider: AiProvider): CharArray? = synchronized(lock) {
        val payload = try {
            file(provider).openRead().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // An 8192-byte cap leaves room for the largest valid payload: 1 + 12 + 4096 +
                    // 16 = 4125 bytes.
                    require(output.size() + read <= 8192)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        } catch (e: FileNotFoundException) {
            return null
        }
        // 29 = 1 version byte + 12-byte IV + 16-byte (128-bit) tag, which is the size of an empty
        // ciphertext.
        require(payload.size >= 29 && payload[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            existing(provider) ?: error("Credential key unavailable"),
            GCMParameterSpec(128, payload, 1, 12),
        )
        cipher.updateAAD(provider.name.toByteArray(Charsets.UTF_8))
        // The ciphertext and tag start after the version byte and IV, at offset 13.
        val plain = cipher.doFinal(payload, 13, payload.size - 13)
        try {
            val decoded = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain))
            try {
                CharArray(decoded.remaining()).also(decoded::get)
            } finally {
                if (decoded.hasArray()) decoded.array().fill('\u0000')
            }
        } finally {
            plain.fill(0)
        }
    }

    fun delete(provider: AiProvider) = synchronized(lock) {
        file(provider).delete()
        // Removing the key as well leaves any leftover ciphertext unreadable.
        keyStore().deleteEntry(alias(provider))
    }

    /**
     * Each provider is deleted under its own lock acquisition, so this is not atomic across
     * providers.
     */
    fun deleteAll() = AiProvider.entries.forEach(::delete)

    companion object {
        private val lock = Any()
    }
}
