/*
 * Turns the map of unsent drafts into a bounded binary form and back, using DataOutputStream and
 * DataInputStream. Slots are written in enum entry order, so adding or reordering slots changes
 * the format. Decoding rejects anything that does not match exactly: wrong magic, a negative
 * revision, a bad length, invalid UTF-8, text that fails the store's check, or trailing bytes.
 */
package com.braberia.speedkeyboard.ai

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Layout: magic, then for each slot its revision, text length and UTF-8 text. */
internal object AiUnsentDraftCodec {
    const val MAX_BYTES = 50_000
    private const val MAGIC = 0x41494431
    private const val MAX_TEXT_BYTES = 24_000

    @Throws(IOException::class)
    fun encode(values: Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot>): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use { data ->
            data.writeInt(MAGIC)
            // getValue throws when a slot is missing, so the map must hold every slot.
            for (slot in AiUnsentDraftSlot.entries) {
                val value = values.getValue(slot)
                require(value.revision >= 0L && QueuedAiUnsentDraftStore.valid(value.text))
                data.writeLong(value.revision)
                val bytes = value.text.toByteArray(Charsets.UTF_8)
                try {
                    data.writeInt(bytes.size)
                    data.write(bytes)
                } finally {
                    // The UTF-8 copy of the text is zeroed once written, even if writing fails.
                    bytes.fill(0)
                }
            }
        }
        // If the whole output is over MAX_BYTES it is rejected rather than returned.
        return out.toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    @Throws(IOException::class)
    fun decode(
        bytes: ByteArray
    ): Map<AiUnsentDraftSlot, AiUnsentDraftSnapshot> {
        require(bytes.size <= MAX_BYTES)
        return DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            require(data.readInt() == MAGIC)
            AiUnsentDraftSlot.entries.associateWith {
                val revision = data.readLong()
                require(revision >= 0L)
                val length = data.readInt()
                // Checking against available() keeps a corrupt length from allocating more than
                // the bytes left. For example, length 10 with 4 bytes remaining fails here.
                require(length in 0..MAX_TEXT_BYTES && length <= data.available())
                val raw = ByteArray(length)
                val text =
                    try {
                        data.readFully(raw)
                        // The REPORT actions make malformed UTF-8 throw instead of being replaced
                        // with substitute characters.
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(raw))
                            .toString()
                    } finally {
                        raw.fill(0)
                    }
                require(QueuedAiUnsentDraftStore.valid(text))
                AiUnsentDraftSnapshot(text, revision)
            }.also { require(data.read() == -1) }
        }
    }
}
