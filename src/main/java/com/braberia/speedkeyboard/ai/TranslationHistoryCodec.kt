/*
 * Turns a translation history snapshot into a fixed binary layout and back, and rejects any input
 * that does not match it exactly. encode checks the snapshot, then writes a magic int, an enabled
 * byte, the generation, the entry count and each entry's fields, with text written as a length
 * prefix followed by UTF-8 bytes. decode reads the fields in the same order, so the two field
 * lists must change together. Both directions cap the size at MAX_PLAIN_BYTES, and the decoded
 * snapshot is checked again with BoundedTranslationHistoryStore.validSnapshot.
 */
package com.braberia.speedkeyboard.ai

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object TranslationHistoryCodec {
    /**
     * Written first and checked first, so a payload in another format fails before any field is
     * parsed.
     */
    private const val MAGIC = 0x53544831
    /**
     * TranslationHistoryEncryption also uses this to bound its plaintext and ciphertext sizes.
     */
    const val MAX_PLAIN_BYTES = 1_000_000

    fun encode(snapshot: TranslationHistorySnapshot): ByteArray {
        require(BoundedTranslationHistoryStore.validSnapshot(snapshot))
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { data ->
            data.writeInt(MAGIC)
            data.writeByte(if (snapshot.enabled) 1 else 0)
            data.writeLong(snapshot.generation)
            data.writeInt(snapshot.entries.size)
            snapshot.entries.forEach { entry ->
                writeText(data, entry.id)
                data.writeLong(entry.revision)
                writeText(data, entry.source)
                writeText(data, entry.result)
                writeText(data, entry.sourceLanguage)
                writeText(data, entry.targetLanguage)
                writeText(data, entry.provider)
                writeText(data, entry.model)
                data.writeLong(entry.updatedAtMillis)
            }
        }
        val bytes = output.toByteArray()
        // The check is made on the finished bytes, so anything encode returns passes the same size
        // check that decode applies.
        require(bytes.size <= MAX_PLAIN_BYTES)
        return bytes
    }

    fun decode(bytes: ByteArray): TranslationHistorySnapshot {
        require(bytes.size <= MAX_PLAIN_BYTES)
        val snapshot = DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC)
            val flag = data.readUnsignedByte()
            require(flag in 0..1)
            val enabled = flag == 1
            val generation = data.readLong()
            val count = data.readInt()
            // Negative or oversized counts fail here, before List allocates any entries.
            require(count in 0..20)
            val entries = List(count) {
                // Each text limit is in chars; the id limit of 36 matches the length of a UUID
                // string.
                TranslationHistoryEntry(
                    id = readText(data, 36),
                    revision = data.readLong(),
                    source = readText(data, TranslationHistoryEntry.MAX_TEXT_CHARS),
                    result = readText(data, TranslationHistoryEntry.MAX_TEXT_CHARS),
                    sourceLanguage = readText(data, 80),
                    targetLanguage = readText(data, 80),
                    provider = readText(data, 32),
                    model = readText(data, 256),
                    updatedAtMillis = data.readLong(),
                )
            }
            // Trailing bytes mean a corrupt or foreign payload.
            require(data.read() == -1)
            TranslationHistorySnapshot(enabled, entries, generation).also {
                require(BoundedTranslationHistoryStore.validSnapshot(it))
            }
        }
        return snapshot
    }

    private fun writeText(data: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        try {
            data.writeInt(bytes.size)
            data.write(bytes)
        } finally {
            // Zeroing happens in finally, so the temporary copy is cleared even if the write
            // throws.
            bytes.fill(0)
        }
    }

    private fun readText(data: DataInputStream, maxChars: Int): String {
        val length = data.readInt()
        // At most 3 UTF-8 bytes per UTF-16 char, and never more than what is left.
        require(length >= 0 && length <= maxChars * 3 && length <= data.available())
        val bytes = ByteArray(length)
        return try {
            data.readFully(bytes)
            // REPORT makes invalid UTF-8 throw instead of being replaced silently; the char count
            // is then checked against maxChars.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
                .also { require(it.length <= maxChars) }
        } finally {
            bytes.fill(0)
        }
    }
}
