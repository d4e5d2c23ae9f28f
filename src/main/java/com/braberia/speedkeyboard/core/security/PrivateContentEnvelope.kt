/*
 * Wraps bytes in an authenticated AES-GCM envelope: a five-byte header, the 12-byte IV, then the
 * ciphertext with its tag. The header and a caller-chosen purpose string are bound as associated
 * data, so decrypting with another purpose fails authentication. encrypt and decrypt need the same
 * key and purpose.
 */
package com.braberia.speedkeyboard.core.security

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object PrivateContentEnvelope {
    private val magic = byteArrayOf('S'.code.toByte(),'K'.code.toByte(),'P'.code.toByte(),'C'.code.toByte(),1)
    /**
     * 5 header + 12 IV + 16 tag bytes, so an empty plaintext yields a 33-byte payload.
     */
    const val OVERHEAD = 33
    const val MAX_BYTES = 16 * 1024 * 1024

    fun isEncrypted(bytes: ByteArray) = bytes.size >= magic.size && magic.indices.all { bytes[it] == magic[it] }
    private fun aad(purpose: String) = magic + purpose.toByteArray(Charsets.UTF_8)

    fun encrypt(plain: ByteArray, key: SecretKey, purpose: String): ByteArray {
        require(plain.size <= MAX_BYTES && purpose.isNotEmpty())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key); updateAAD(aad(purpose))
        }
        val encrypted = cipher.doFinal(plain)
        // The provider generates the IV on init, and the layout assumes 12 bytes.
        check(cipher.iv.size == 12)
        return magic + cipher.iv + encrypted
    }

    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    fun decrypt(payload: ByteArray, key: SecretKey, purpose: String): ByteArray {
        // Bounds mirror encrypt: 33 bytes up to 33 + MAX_BYTES.
        require(payload.size in OVERHEAD..OVERHEAD + MAX_BYTES && isEncrypted(payload) && purpose.isNotEmpty())
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, payload.copyOfRange(magic.size, magic.size + 12)))
            updateAAD(aad(purpose))
        }
        // A wrong key, purpose or altered byte makes this throw instead of returning data.
        return cipher.doFinal(payload, magic.size + 12, payload.size - magic.size - 12)
    }
}
