/*
 * Turns a FullBackupArchive into backup file bytes and back. On the way out, encode serialises
 * through body, then prefixes a SHA-256 or encrypts through crypt. On the way in, decode reads the
 * header with isEncrypted, verifies or decrypts, and hands the body to parse. Both directions zero
 * the plaintext body when done.
 */
package com.braberia.speedkeyboard.core.backup

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The app-private full backup file. A 6-byte header ("SPKF", version 1, mode) is followed either
 * by a SHA-256 of the body and the body (unprotected), or by a 16-byte salt, a 12-byte nonce and
 * the AES-256-GCM body under a PBKDF2 password key, with header, salt and nonce as AAD
 * (encrypted). The body holds createdAt, sourceVersion and the entries in order.
 */
object FullBackupCodec {
    private val magic = "SPKF".toByteArray(Charsets.US_ASCII)
    private const val VERSION: Byte = 1
    private const val PLAIN: Byte = 0
    private const val ENCRYPTED: Byte = 1
    private const val HEADER = 6
    /**
     * 64 MiB. isEncrypted rejects larger input before any work, and encode refuses to produce
     * larger output.
     */
    private const val MAX_FILE_BYTES = 67_108_864
    private const val MAX_ENTRIES = 4096
    /**
     * The iteration count is not stored in the file, so changing it makes existing encrypted
     * backups fail to decrypt.
     */
    private const val ITERATIONS = 250_000

    /**
     * Throws when the bytes are not a backup of a known version.
     */
    fun isEncrypted(bytes: ByteArray): Boolean {
        // The size check comes first, so the magic and header reads cannot go past a short array.
        require(bytes.size in HEADER..MAX_FILE_BYTES && magic.indices.all { bytes[it] == magic[it] }) { "Not a Speed backup" }
        require(bytes[4] == VERSION) { "Unsupported backup version" }
        return when (bytes[5]) {
            PLAIN -> false
            ENCRYPTED -> true
            else -> throw IllegalArgumentException("Unsupported backup mode")
        }
    }

    /** An empty password writes an unprotected file. */
    fun encode(archive: FullBackupArchive, password: CharArray): ByteArray {
        val body = body(archive)
        try {
            val encrypted = password.isNotEmpty()
            val header = magic + VERSION + (if (encrypted) ENCRYPTED else PLAIN)
            // Unprotected layout: 6 header bytes, then the 32-byte digest, then the body. decode
            // recomputes the digest to detect damage.
            val out = if (!encrypted) header + MessageDigest.getInstance("SHA-256").digest(body) + body else {
                val random = SecureRandom()
                val salt = ByteArray(16).also(random::nextBytes)
                val nonce = ByteArray(12).also(random::nextBytes)
                // The header, salt and nonce are bound as AAD, so altering the mode byte, salt or
                // nonce makes decryption fail rather than yield other data.
                header + salt + nonce + crypt(Cipher.ENCRYPT_MODE, body, password, header + salt + nonce, salt, nonce)
            }
            require(out.size <= MAX_FILE_BYTES) { "Backup exceeds the size limit" }
            return out
        } finally {
            // The serialised body holds every entry's value, so it is wiped even when the size
            // check throws.
            body.fill(0)
        }
    }

    /**
     * A wrong password, a damaged file or an unknown version throws.
     */
    fun decode(bytes: ByteArray, password: CharArray): FullBackupArchive {
        val body = if (!isEncrypted(bytes)) {
            // Header plus the 32-byte digest is 38 bytes. An empty body still fails in parse,
            // which needs createdAt and the lengths.
            require(bytes.size >= HEADER + 32) { "Damaged backup" }
            val body = bytes.copyOfRange(HEADER + 32, bytes.size)
            if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(body), bytes.copyOfRange(HEADER, HEADER + 32))) {
                body.fill(0)
                throw IllegalArgumentException("Damaged backup")
            }
            body
        } else {
            // The shortest encrypted file is 50 bytes: header, 16-byte salt, 12-byte nonce and
            // 16-byte GCM tag. An empty password is refused because encode never encrypts with
            // one.
            require(password.isNotEmpty() && bytes.size >= HEADER + 16 + 12 + 16) { "Damaged backup" }
            val salt = bytes.copyOfRange(HEADER, HEADER + 16)
            val nonce = bytes.copyOfRange(HEADER + 16, HEADER + 28)
            // The AAD is bytes 0..27 as stored, matching the header + salt + nonce that encode
            // used. A wrong password fails tag verification inside doFinal.
            crypt(Cipher.DECRYPT_MODE, bytes.copyOfRange(HEADER + 28, bytes.size), password, bytes.copyOfRange(0, HEADER + 28), salt, nonce)
        }
        try {
            return parse(body)
        } finally {
            body.fill(0)
        }
    }

    private fun body(archive: FullBackupArchive): ByteArray {
        require(archive.entries.size <= MAX_ENTRIES)
        val buffer = object : ByteArrayOutputStream() {
            // buf is the stream's internal array. toByteArray returns a copy, so the working
            // buffer is zeroed separately.
            fun wipe() = buf.fill(0)
        }
        try {
            DataOutputStream(buffer).apply {
                // Text is written as standard UTF-8 after an unsigned 16-bit length.
                fun utf(value: String) = value.toByteArray(Charsets.UTF_8).also { require(it.size <= 0xFFFF); writeShort(it.size); write(it) }
                writeLong(archive.createdAt)
                utf(archive.sourceVersion)
                writeInt(archive.entries.size)
                archive.entries.forEach { (name, value) ->
                    utf(name)
                    writeInt(value.size)
                    write(value)
                }
                flush()
            }
            return buffer.toByteArray()
        } finally {
            buffer.wipe()
        }
    }

    private fun parse(body: ByteArray): FullBackupArchive {
        val input = ByteBuffer.wrap(body)
        fun utf(): String {
            val length = input.short.toInt() and 0xFFFF
            require(length <= input.remaining())
            val value = ByteArray(length).also { input.get(it) }
            return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value)).toString()
        }
        val createdAt = input.long
        val sourceVersion = utf()
        val count = input.int
        // The count is bounded before any allocation, so a negative or huge count from a damaged
        // file is rejected here.
        require(count in 0..MAX_ENTRIES)
        val entries = LinkedHashMap<String, ByteArray>()
        try {
            repeat(count) {
                val name = utf()
                val size = input.int
                // Duplicate names are refused because the map would keep only the last value.
                require(size in 0..input.remaining() && !entries.containsKey(name))
                entries[name] = ByteArray(size).also { input.get(it) }
            }
            require(!input.hasRemaining()) { "Trailing backup content" }
        } catch (error: Throwable) {
            // Values already read are zeroed before rethrowing, so a failed parse leaves no copies
            // behind.
            entries.values.forEach { it.fill(0) }
            throw error
        }
        return FullBackupArchive(createdAt, sourceVersion, entries)
    }

    private fun crypt(mode: Int, input: ByteArray, password: CharArray, aad: ByteArray, salt: ByteArray, nonce: ByteArray): ByteArray {
        // Derives a 256-bit key with the per-file salt, so the same password yields a different
        // key in each file.
        val spec = PBEKeySpec(password, salt, ITERATIONS, 256)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
        try {
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
                doFinal(input)
            }
        } finally {
            key.fill(0)
        }
    }
}
