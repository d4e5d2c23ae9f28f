/*
 * Seals codec bytes with AES-GCM. The payload is one version byte, then a 12-byte IV, then the
 * ciphertext with its 16-byte tag. A fixed associated-data label is bound in both directions, so a
 * payload sealed under a different label fails authentication.
 */
package com.braberia.speedkeyboard.ai

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object TranslationHistoryEncryption {
    /**
     * Version byte + IV + largest plaintext + GCM tag.
     */
    const val MAX_ENCRYPTED_BYTES = 1 + 12 + TranslationHistoryCodec.MAX_PLAIN_BYTES + 16

    private const val VERSION: Byte = 1
    private val aad = "com.braberia.speedkeyboard.translation-history.v1".toByteArray(Charsets.UTF_8)

    fun encrypt(plain: ByteArray, key: SecretKey): ByteArray {
        require(plain.size <= TranslationHistoryCodec.MAX_PLAIN_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in, so the provider creates a fresh one on each call.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(plain)
        val iv = cipher.iv
        require(iv.size == 12)
        return byteArrayOf(VERSION) + iv + encrypted
    }

    fun decrypt(payload: ByteArray, key: SecretKey): ByteArray {
        // The minimum of 29 bytes is the payload for an empty plaintext.
        require(payload.size in (1 + 12 + 16)..MAX_ENCRYPTED_BYTES)
        require(payload[0] == VERSION)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Bytes 1 to 12 hold the IV, and the tag is 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, payload.copyOfRange(1, 13)))
        cipher.updateAAD(aad)
        // A wrong key, a wrong label or a tampered payload makes doFinal throw, so nothing is
        // returned.
        return cipher.doFinal(payload, 13, payload.size - 13)
    }
}
