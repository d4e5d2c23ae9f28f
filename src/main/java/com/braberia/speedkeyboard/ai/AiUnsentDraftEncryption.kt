/*
 * Encrypts and decrypts the encoded draft bytes with AES-GCM. A fixed associated-data label is
 * bound in, so the ciphertext authenticates only under that label. encrypt lets the cipher pick
 * the IV and puts it after a version byte. decrypt reads that layout back and fails on a wrong
 * key, label or altered byte.
 */
package com.braberia.speedkeyboard.ai

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** AES-GCM; output is a version byte, the 12-byte IV and the ciphertext with tag. */
internal object AiUnsentDraftEncryption {
    /**
     * 50,029 is the codec's 50,000 bytes plus 1 version byte, 12 IV bytes and a 16-byte tag.
     */
    const val MAX_BYTES = 50_029
    private val aad = "com.braberia.speedkeyboard.unsent-ai-drafts.v1".toByteArray()

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun encrypt(
        plain: ByteArray,
        key: SecretKey,
    ): ByteArray {
        require(plain.size <= AiUnsentDraftCodec.MAX_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one, which is read back from cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val encrypted = cipher.doFinal(plain)
        require(cipher.iv.size == 12)
        return byteArrayOf(1) + cipher.iv + encrypted
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decrypt(
        bytes: ByteArray,
        key: SecretKey,
    ): ByteArray {
        // 29 bytes is the smallest valid input: the version byte, the IV and the tag with empty
        // plaintext.
        require(bytes.size in 29..MAX_BYTES && bytes[0].toInt() == 1)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length matches the 16-byte tag that encrypt produces. Bytes 1 to 12 are
        // the IV.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes.copyOfRange(1, 13)))
        cipher.updateAAD(aad)
        return cipher.doFinal(bytes, 13, bytes.size - 13)
    }
}
