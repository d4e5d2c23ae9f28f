package com.braberia.speedkeyboard.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.braberia.speedkeyboard.core.security.PrivateContentEnvelope

import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Encrypts private files at rest in the PrivateContentEnvelope format with one AES-256-GCM key
 * held in the Android keystore. Output is the bare envelope, so it is exactly OVERHEAD (33) bytes
 * longer than the input.
 */
object PrivateContentCipher {
    private const val KEY_ALIAS = "speed.private.content.v1"
    private val lock = Any()

    fun isEncrypted(bytes: ByteArray): Boolean = PrivateContentEnvelope.isEncrypted(bytes)

    fun encrypt(plain: ByteArray, purpose: String, allowCreateKey: Boolean = true): ByteArray =
        PrivateContentEnvelope.encrypt(plain, key(allowCreateKey), purpose)

    /**
     * A missing key throws: the content can no longer be read.
     */
    fun decrypt(payload: ByteArray, purpose: String): ByteArray =
        PrivateContentEnvelope.decrypt(payload, key(false), purpose)

    private fun key(allowCreate: Boolean): SecretKey = synchronized(lock) {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            check(allowCreate) { "Private content key is missing" }
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
                init(KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).setRandomizedEncryptionRequired(true).build())
                generateKey()
            }
        }
    }
}
