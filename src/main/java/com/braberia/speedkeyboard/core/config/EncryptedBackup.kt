/*
 * Encrypts and decrypts backups with a password, using the layout header, 16-byte salt, 12-byte
 * nonce, then ciphertext with its GCM tag. On each call, `crypt` derives an AES key from the
 * password and salt with PBKDF2-HMAC-SHA256. It also passes the header, salt and nonce as
 * associated data, so altering any of them makes authentication fail.
 */
package com.braberia.speedkeyboard.core.config

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Password-protected AES-GCM backup format. */
internal object EncryptedBackup {
    private val header = "SPKB1".toByteArray(Charsets.US_ASCII)
    private const val MAX_PLAIN_BYTES = 4_194_304

    /**
     * Only the prefix is checked, so this does not prove the rest of the data is well formed.
     */
    fun isEncrypted(bytes: ByteArray): Boolean =
        bytes.size >= header.size && bytes.copyOfRange(0, header.size).contentEquals(header)

    /**
     * A fresh salt and nonce are drawn on every call, so encrypting the same data twice gives
     * different output.
     */
    fun encrypt(plain: ByteArray, password: CharArray): ByteArray {
        require(password.size >= 8) { "Use at least 8 password characters" }
        require(plain.size <= MAX_PLAIN_BYTES)
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)

        return header + salt + nonce + crypt(Cipher.ENCRYPT_MODE, plain, password, salt, nonce)
    }

    fun decrypt(bytes: ByteArray, password: CharArray): ByteArray {
        // 49 bytes = header, salt, nonce and the 16-byte GCM tag
        require(isEncrypted(bytes) && bytes.size in 49..MAX_PLAIN_BYTES + 49) { "Invalid encrypted backup" }
        // The offsets follow the layout: the salt sits at 5 to 21 and the nonce at 21 to 33, after
        // the 5-byte header.
        return crypt(
            Cipher.DECRYPT_MODE,
            bytes.copyOfRange(33, bytes.size),
            password,
            bytes.copyOfRange(5, 21),
            bytes.copyOfRange(21, 33),
        )
    }

    private fun crypt(mode: Int, input: ByteArray, password: CharArray, salt: ByteArray, nonce: ByteArray): ByteArray {
        // The key is 256 bits long, which selects AES-256.
        val spec = PBEKeySpec(password, salt, 250_000, 256)
        val key = try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // The spec's password copy is cleared even if key derivation throws.
            spec.clearPassword()
        }
        try {
            return Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(header + salt + nonce)
                // In decrypt mode, a wrong password or modified bytes make this throw
                // AEADBadTagException instead of returning data.
                doFinal(input)
            }
        } finally {
            // The derived key bytes are zeroed whether or not the cipher call succeeds.
            key.fill(0)
        }
    }
}
