/*
 * Turns history entries and the index into a compact binary format and parses it back, rejecting
 * anything malformed. Each encoder first validates its object with BoundedAiChatHistoryStore, then
 * writes a magic number and fixed-order fields through DataOutputStream, and fails if the result
 * exceeds a byte cap. Decoders read the same fields in the same order with per-field length
 * limits, require the stream to end exactly there, and then validate the rebuilt object again.
 * Strings are length-prefixed UTF-8, and their temporary byte arrays are zeroed after use.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiChatMessage
import com.braberia.speedkeyboard.core.ai.AiChatRole
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

internal object AiChatHistoryCodec {
    private const val INDEX_MAGIC = 0x53434931
    private const val ENTRY_MAGIC = 0x53434831
    const val MAX_ENTRY_BYTES = 400_000
    const val MAX_INDEX_BYTES = 150_000

    /**
     * Builds the whole output in memory before checking its size, so an oversized object throws
     * IllegalArgumentException instead of yielding truncated bytes.
     */
    private fun encode(maximum: Int, write: (DataOutputStream) -> Unit): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use(write)
        val encoded = bytes.toByteArray()
        require(encoded.size <= maximum)
        return encoded
    }

    fun encodeEntry(e: AiChatHistoryEntry): ByteArray {
        require(BoundedAiChatHistoryStore.validEntry(e))
        return encode(MAX_ENTRY_BYTES) { output ->
            output.writeInt(ENTRY_MAGIC)
            // Field order here must match decodeEntry exactly, because moving or adding a field
            // changes the format on both sides.
            output.text(e.id)
            output.writeLong(e.revision)
            output.text(e.provider)
            output.text(e.model)
            output.writeLong(e.createdGeneration)
            output.writeLong(e.updatedAtMillis)
            output.writeInt(e.messages.size)
            e.messages.forEach { message ->
                output.writeLong(message.id)
                // Role is stored as its enum ordinal, so reordering AiChatRole would remap stored
                // roles; decoding accepts only ordinals 0 and 1.
                output.writeByte(message.role.ordinal)
                output.text(message.text)
                output.writeByte(if (message.edited) 1 else 0)
            }
        }
    }

    fun decodeEntry(bytes: ByteArray): AiChatHistoryEntry {
        // Rejects an oversized buffer before any parsing starts.
        require(bytes.size <= MAX_ENTRY_BYTES)
        return DataInputStream(bytes.inputStream()).use { input ->
            require(input.readInt() == ENTRY_MAGIC)
            // Limits passed to text are character counts (36 for id, 32 for provider, 256 for
            // model), and the byte limit derived from each is three times that.
            val id = input.text(36)
            val revision = input.readLong()
            val provider = input.text(32)
            val model = input.text(256)
            val createdGeneration = input.readLong()
            val updatedAtMillis = input.readLong()
            val count = input.readInt()
            // The message count must be even and between 2 and 60, so 4 passes while 3 and 62 both
            // fail.
            require(count in 2..60 && count % 2 == 0)
            val messages = ArrayList<AiChatMessage>(count)
            repeat(count) {
                val messageId = input.readLong()
                val role = input.readUnsignedByte()
                require(role in 0..1)
                messages +=
                    AiChatMessage(
                        id = messageId,
                        role = AiChatRole.entries[role],
                        text = input.text(8000),
                        edited = input.readUnsignedByte().also { value -> require(value in 0..1) } == 1,
                    )
            }
            // Any byte left after the last message fails here, which rejects padded or
            // concatenated data.
            require(input.read() == -1)
            // Constructor argument order differs from the write order: updatedAtMillis comes
            // before messages and createdGeneration comes last.
            AiChatHistoryEntry(id, revision, provider, model, updatedAtMillis, messages, createdGeneration)
                .also { entry -> require(BoundedAiChatHistoryStore.validEntry(entry)) }
        }
    }

    fun encodeIndex(index: AiChatHistoryIndex): ByteArray {
        require(BoundedAiChatHistoryStore.validIndex(index))
        return encode(MAX_INDEX_BYTES) { output ->
            output.writeInt(INDEX_MAGIC)
            // Stored as a single byte, and decodeIndex rejects any value other than 0 or 1.
            output.writeByte(if (index.enabled) 1 else 0)
            output.writeLong(index.generation)
            output.writeInt(index.entries.size)
            index.entries.forEach { summary ->
                output.text(summary.id)
                output.writeLong(summary.revision)
                output.text(summary.provider)
                output.text(summary.model)
                output.writeLong(summary.updatedAtMillis)
                output.text(summary.title)
                // The codec does not range-check messageCount itself; the validIndex call after
                // decoding decides whether it is acceptable.
                output.writeInt(summary.messageCount)
                output.writeLong(summary.createdGeneration)
            }
        }
    }

    fun decodeIndex(bytes: ByteArray): AiChatHistoryIndex {
        require(bytes.size <= MAX_INDEX_BYTES)
        return DataInputStream(bytes.inputStream()).use { input ->
            require(input.readInt() == INDEX_MAGIC)
            val enabled = input.readUnsignedByte().also { require(it in 0..1) } == 1
            val generation = input.readLong()
            val count = input.readInt()
            // The index holds between 0 and 100 summaries, and an empty list is valid.
            require(count in 0..100)
            val entries =
                List(count) {
                    AiChatHistorySummary(
                        id = input.text(36),
                        revision = input.readLong(),
                        provider = input.text(32),
                        model = input.text(256),
                        updatedAtMillis = input.readLong(),
                        title = input.text(100),
                        messageCount = input.readInt(),
                        createdGeneration = input.readLong(),
                    )
                }
            require(input.read() == -1)
            // The available flag is not serialized, so a decoded index always takes its default of
            // true.
            AiChatHistoryIndex(enabled, entries, generation)
                .also { index -> require(BoundedAiChatHistoryStore.validIndex(index)) }
        }
    }

    private fun DataOutputStream.text(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        try {
            writeInt(bytes.size)
            write(bytes)
        } finally {
            // Clears this temporary UTF-8 copy even if writeInt or write throws.
            bytes.fill(0)
        }
    }

    private fun DataInputStream.text(maximumCharacters: Int): String {
        val size = readInt()
        // UTF-8 needs at most 3 bytes per UTF-16 char, so a 256-char model allows up to 768 bytes.
        // A negative length fails the range test, and size <= available() rejects a length larger
        // than the remaining input before anything is allocated.
        require(size in 0..(maximumCharacters * 3) && size <= available())
        val bytes = ByteArray(size)
        return try {
            readFully(bytes)
            // The strict decoder throws on invalid UTF-8 instead of substituting replacement
            // characters, and the final check counts UTF-16 chars against the limit.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
                .also { text -> require(text.length <= maximumCharacters) }
        } finally {
            bytes.fill(0)
        }
    }
}
