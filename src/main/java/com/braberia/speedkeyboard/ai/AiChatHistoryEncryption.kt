/*
 * Seals serialized history bytes with AES-GCM and binds each payload to a record name through
 * additional authenticated data, so a payload decrypts only under the same record. The output
 * layout is a version byte of 1, then the 12-byte IV chosen by the cipher, then the ciphertext
 * with its 16-byte tag.
 */
package com.braberia.speedkeyboard.ai

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

internal object AiChatHistoryEncryption {
    fun encrypt(
        plain: ByteArray,
        key: SecretKey,
        record: String,
    ): ByteArray {
        require(plain.size <= MAX_PLAINTEXT_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad(record))
        val ciphertext = cipher.doFinal(plain)
        // The IV is generated by the provider at init, and this check keeps it matched to the
        // fixed 12-byte slot that decrypt reads.
        require(cipher.iv.size == IV_BYTES)
        return byteArrayOf(1) + cipher.iv + ciphertext
    }

    fun decrypt(
        payload: ByteArray,
        key: SecretKey,
        record: String,
    ): ByteArray {
        // The minimum size is 29 bytes: a version byte, the IV and the tag around an empty
        // ciphertext.
        require(payload.size in (1 + IV_BYTES + TAG_BYTES)..(MAX_PAYLOAD_BYTES) && payload[0] == 1.toByte())
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(
                TAG_BYTES * 8,
                payload.copyOfRange(1, IV_BYTES + 1),
            ),
        )
        cipher.updateAAD(aad(record))
        // Decrypts from offset 13 to the end. A wrong key, a different record name or any altered
        // byte fails tag verification and throws.
        return cipher.doFinal(payload, IV_BYTES + 1, payload.size - 1 - IV_BYTES)
    }

    private fun aad(record: String): ByteArray = "com.braberia.speedkeyboard.chat-history.v1:$record".toByteArray()

    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BYTES = 16
    private const val MAX_PLAINTEXT_BYTES = 400_000

    // Version byte, IV and GCM tag around the largest plaintext.
    private const val MAX_PAYLOAD_BYTES = MAX_PLAINTEXT_BYTES + IV_BYTES + 1 + TAG_BYTES
}
