/*
 * Validates, serializes and parses a list of write-thread drafts in a fixed binary layout. The
 * layout is a magic int, a row count, then for each row the id in modified UTF-8, the updated
 * time, a one-byte previousAttempt flag and the prompt as length-prefixed UTF-8. encode and decode
 * apply the same limits on count, ids and prompts.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.config.requireValidUnicode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object AiWriteThreadDrafts {
    const val MAX_THREADS = 40
    const val MAX_TEXT = 8000
    const val MAX_BYTES = 1_000_000
    private const val MAGIC = 0x53575431

    class Item(val id: String, val prompt: String, val updated: Long, val previousAttempt: Boolean = false) {
        override fun toString() = "WriteThreadDraft([redacted])"
    }

    /**
     * Any failed check, including invalid Unicode in the prompt, yields false instead of throwing;
     * a set previousAttempt needs a non-blank prompt.
     */
    fun valid(item: Item): Boolean = runCatching {
        require(BoundedAiChatHistoryStore.validId(item.id) && item.prompt.length <= MAX_TEXT &&
            item.updated >= 0 && (!item.previousAttempt || item.prompt.isNotBlank()))
        requireValidUnicode(item.prompt); true
    }.getOrDefault(false)

    @Throws(IOException::class)
    fun encode(rows: List<Item>): ByteArray {
        // Throws IllegalArgumentException on more than MAX_THREADS rows, duplicate ids or any
        // invalid row, before anything is written.
        require(rows.size <= MAX_THREADS && rows.map { it.id }.distinct().size == rows.size &&
            rows.all(::valid))
        val raw = ByteArrayOutputStream(); DataOutputStream(raw).use { out ->
            out.writeInt(MAGIC); out.writeInt(rows.size); rows.forEach { row ->
                out.writeUTF(row.id); out.writeLong(row.updated);
                out.writeByte(if (row.previousAttempt) 1 else 0)
                val value = row.prompt.toByteArray(Charsets.UTF_8)
                // The temporary UTF-8 copy of the prompt is zeroed even if the write fails.
                try { out.writeInt(value.size); out.write(value) } finally { value.fill(0) }
            }
        }
        return raw.toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    @Throws(IOException::class)
    fun decode(bytes: ByteArray): List<Item> {
        require(bytes.size <= MAX_BYTES)
        return DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC)
            val count = input.readInt(); require(count in 0..MAX_THREADS)
            val rows = ArrayList<Item>(count); repeat(count) {
                val id = input.readUTF(); val updated = input.readLong()
                val flag = input.readUnsignedByte(); require(flag in 0..1)
                // A UTF-16 char takes at most 3 UTF-8 bytes, so 8000 chars need at most 24000
                // bytes; the available() check stops a stated length larger than the remaining
                // input from being allocated.
                val length = input.readInt(); require(length in 0..MAX_TEXT*3 && length <= input.available())
                val encoded = ByteArray(length)
                val prompt = try {
                    input.readFully(encoded)
                    Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(encoded)).toString()
                } finally { encoded.fill(0) }
                rows.add(Item(id, prompt, updated, flag == 1)).also { require(valid(rows.last())) }
            }
            // Trailing bytes after the last row and repeated ids both fail the parse.
            require(input.read() == -1 && rows.map { it.id }.distinct().size == rows.size); rows
        }
    }
}
