package com.braberia.speedkeyboard.settings

import com.braberia.speedkeyboard.security.PrivateContentCipher

/**
 * Protects the text of sensitive clips with the persistent private content key, bound to the
 * clip's associated data.
 */
internal object SensitiveClipboardCipher {
    fun encrypt(plaintext: ByteArray, aad: ByteArray): ByteArray =
        PrivateContentCipher.encrypt(plaintext, String(aad, Charsets.UTF_8))

    fun decrypt(ciphertext: ByteArray, aad: ByteArray): ByteArray =
        PrivateContentCipher.decrypt(ciphertext, String(aad, Charsets.UTF_8))
}
