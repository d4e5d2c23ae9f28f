package com.braberia.speedkeyboard.notepad

import com.braberia.speedkeyboard.security.PrivateContentCipher

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.text.Normalizer
import java.util.Base64
import java.util.Locale

/**
 * Encodes a note field for SQLite as "e1:" plus the Base64 of its PrivateContentCipher envelope.
 * The purpose binds the value to its note id and field, so a value moved to another row or field
 * fails to decode, and plaintext is refused.
 */
internal object NotesContent {
    private const val PREFIX = "e1:"
    private val MARKS = Regex("\\p{Mn}+")

    private fun purpose(id: String, field: String) = "notes:$field:$id"

    /** Case- and accent-insensitive form used for search. */
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKD).replace(MARKS, "").lowercase(Locale.ROOT)

    /** With allowCreateKey false a missing key fails instead of creating a new one. */
    fun encode(text: String, id: String, field: String, allowCreateKey: Boolean): String {
        val plain = text.toByteArray(Charsets.UTF_8)
        try {
            return PREFIX + Base64.getEncoder().encodeToString(PrivateContentCipher.encrypt(plain, purpose(id, field), allowCreateKey))
        } finally {
            plain.fill(0)
        }
    }

    fun decode(stored: String, id: String, field: String): String {
        require(stored.startsWith(PREFIX)) { "Note content is not encrypted" }
        val plain = PrivateContentCipher.decrypt(Base64.getDecoder().decode(stored.substring(PREFIX.length)), purpose(id, field))
        try {
            return Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(plain)).toString()
        } finally {
            plain.fill(0)
        }
    }
}
