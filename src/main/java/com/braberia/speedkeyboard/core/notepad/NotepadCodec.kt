/*
 * Turns a NotepadSnapshot into bytes and back. The body is a magic int and version int, the active
 * id, a draft count, and then each draft's id, text, two longs and two selection ints, with every
 * string written as an int byte length followed by UTF-8 bytes. A CRC32 of the body is appended as
 * an 8-byte long. decode checks size and checksum before reading any field, caps each string's
 * byte length, rejects leftover bytes, and finally runs the snapshot's own validation.
 */
package com.braberia.speedkeyboard.core.notepad

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.zip.CRC32

/** Checksummed, bounded binary draft history. Decode is adversarial-input safe. */
object NotepadCodec {
    private const val MAGIC = 0x534B4E50
    private const val VERSION = 1
    const val MAX_BYTES = 2 * 1024 * 1024
    const val MAX_LEGACY_DRAFTS = 20

    fun encode(snapshot: NotepadSnapshot): ByteArray {
        // The snapshot is validated before anything is written, so encode only emits data that
        // decode's final validation would also accept.
        snapshot.validated(); require(snapshot.drafts.size <= MAX_LEGACY_DRAFTS)
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { out ->
            out.writeInt(MAGIC); out.writeInt(VERSION)
            out.string(snapshot.activeId); out.writeInt(snapshot.drafts.size)
            for (d in snapshot.drafts) {
                out.string(d.id); out.string(d.text); out.writeLong(d.created); out.writeLong(d.updated)
                out.writeInt(d.selectionStart); out.writeInt(d.selectionEnd)
            }
        }
        // The extra 8 bytes are the checksum long appended after the body; the whole file must fit
        // MAX_BYTES, which is the same bound decode enforces.
        val bytes = body.toByteArray(); require(bytes.size + 8 <= MAX_BYTES)
        val result = ByteArrayOutputStream(); result.write(bytes)
        // CRC32 yields an unsigned 32-bit value held in a Long, so writeLong stores it in the
        // trailing 8 bytes.
        DataOutputStream(result).use { out -> val crc = CRC32(); crc.update(bytes); out.writeLong(crc.value) }
        return result.toByteArray()
    }

    fun decode(bytes: ByteArray): NotepadSnapshot {
        // The last 8 bytes are the checksum and everything before them is the body.
        require(bytes.size in 20..MAX_BYTES); val bodyLength = bytes.size - 8
        val expected = DataInputStream(ByteArrayInputStream(bytes, bodyLength, 8)).readLong()
        // Checking the checksum first means that corrupted bytes are rejected before any length or
        // count is trusted.
        val crc = CRC32(); crc.update(bytes, 0, bodyLength); require(crc.value == expected) { "Draft file checksum failed" }
        val input = DataInputStream(ByteArrayInputStream(bytes, 0, bodyLength))
        require(input.readInt() == MAGIC && input.readInt() == VERSION) { "Unsupported draft file" }
        // Ids are capped at 64 bytes and texts at 80000 bytes here, a looser bound than the
        // 20000-char text limit that validated checks afterwards.
        val active = input.string(64); val count = input.readInt(); require(count in 1..MAX_LEGACY_DRAFTS)
        val drafts = List(count) {
            NotepadDraft(input.string(64), input.string(80000), input.readLong(), input.readLong(), input.readInt(), input.readInt())
        }
        // ByteArrayInputStream reports the exact number of unread bytes, so any bytes left after
        // the last draft fail decoding.
        require(input.available() == 0) { "Trailing draft data" }
        return NotepadSnapshot(active, drafts).validated()
    }

    private fun DataOutputStream.string(value: String) { val b = value.toByteArray(Charsets.UTF_8); writeInt(b.size); write(b) }
    private fun DataInputStream.string(maxBytes: Int): String {
        // Comparing the declared length with the remaining bytes rejects an oversized length
        // before an array of that size is allocated.
        val n = readInt(); require(n in 0..maxBytes && n <= available()); val b = ByteArray(n); readFully(b)
        // REPORT makes malformed UTF-8 throw instead of being silently replaced.
        return Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString()
    }
}
