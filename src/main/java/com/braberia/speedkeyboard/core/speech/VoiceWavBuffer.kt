/*
 * Collects microphone samples as 16-bit little-endian PCM in a capped list of fixed-size byte
 * chunks, then either replays them as short arrays or streams them out as a mono 16 kHz WAV file.
 * Every public method except the two readers is synchronized on the object; replayPcm and writeWav
 * read the byte count once and then lock only while copying each piece, so the consumer or output
 * stream runs without holding the lock. Callers pass checkActive so a long read can be stopped
 * between steps. close() zeroes and drops the chunks and makes later calls throw, including a
 * replay or write already under way.
 */
package com.braberia.speedkeyboard.core.speech

import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VoiceWavBuffer : AutoCloseable {
    /**
     * Every chunk holds CHUNK_BYTES except possibly the last; byte offset n lives at chunks[n /
     * CHUNK_BYTES][n % CHUNK_BYTES].
     */
    private val chunks = ArrayList<ByteArray>()
    /**
     * Bytes written so far, always even and never above MAX_PCM_BYTES.
     */
    private var count = 0
    private var closed = false

    @Synchronized
    fun size(): Int = count

    @Synchronized
    fun append(samples: ShortArray, length: Int): Int {
        check(!closed)
        require(length in 0..samples.size)
        // Samples past the cap are dropped, and the return value tells the caller how many were
        // kept; with 10 bytes left, a 100-sample call writes 5.
        val written = minOf(length, (MAX_PCM_BYTES - count) / 2)
        repeat(written) { sampleIndex ->
            val chunkIndex = count / CHUNK_BYTES
            if (chunkIndex == chunks.size) {
                // The final chunk is cut to what the cap leaves: 9,600,000 bytes fill 292 full
                // chunks and a last one of 31,744.
                chunks.add(ByteArray(minOf(CHUNK_BYTES, MAX_PCM_BYTES - count)))
            }
            val offset = count % CHUNK_BYTES
            val sample = samples[sampleIndex].toInt()
            // 16-bit little-endian PCM
            chunks[chunkIndex][offset] = sample.toByte()
            chunks[chunkIndex][offset + 1] = (sample shr 8).toByte()
            count += 2
        }
        return written
    }

    @Synchronized
    fun wavSize(): Int {
        check(!closed && count > 0)
        return count + 44
    }

    fun replayPcm(
        checkActive: () -> Unit,
        consume: (samples: ShortArray, length: Int) -> Unit,
    ) {
        // Only the bytes present at this moment are replayed; samples appended later are ignored.
        val total = synchronized(this) {
            check(!closed && count > 0)
            count
        }
        val buffer = ShortArray(2048)
        var start = 0
        try {
            while (start < total) {
                checkActive()
                val length = minOf(buffer.size, (total - start) / 2)
                synchronized(this) {
                    check(!closed)
                    repeat(length) { index ->
                        val offset = start + index * 2
                        val chunk = chunks[offset / CHUNK_BYTES]
                        val chunkOffset = offset % CHUNK_BYTES
                        val low = chunk[chunkOffset].toInt() and 0xFF
                        val high = chunk[chunkOffset + 1].toInt() and 0xFF
                        buffer[index] = ((high shl 8) or low).toShort()
                    }
                }
                try {
                    checkActive()
                    // Rechecked after the copy so that a close() racing in between aborts before
                    // the consumer sees any data.
                    synchronized(this) { check(!closed) }
                    consume(buffer, length)
                } finally {
                    // Scrub the audio copy once it has been handed off
                    buffer.fill(0)
                }
                checkActive()
                synchronized(this) {
                    check(!closed)
                    start += length * 2
                }
            }
        } finally {
            buffer.fill(0)
        }
    }

    @Throws(IOException::class)
    fun writeWav(output: OutputStream, checkActive: () -> Unit) {
        val total = synchronized(this) {
            check(!closed && count > 0)
            count
        }
        // 44-byte RIFF/WAVE header: mono, 16 kHz, 16-bit PCM
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray(Charsets.UTF_8))
            .putInt(36 + total)
            .put("WAVEfmt ".toByteArray(Charsets.UTF_8))
            .putInt(16)
            .putShort(1)
            .putShort(1)
            .putInt(SAMPLE_RATE)
            .putInt(SAMPLE_RATE * 2)
            .putShort(2)
            .putShort(16)
            .put("data".toByteArray(Charsets.UTF_8))
            .putInt(total)
            .array()
        val copied = ByteArray(4096)
        try {
            checkActive()
            output.write(header)
            var start = 0
            while (start < total) {
                checkActive()
                val length = minOf(copied.size, total - start)
                synchronized(this) {
                    check(!closed)
                    var loaded = 0
                    while (loaded < length) {
                        val offset = start + loaded
                        val chunk = chunks[offset / CHUNK_BYTES]
                        val chunkOffset = offset % CHUNK_BYTES
                        // A 4096-byte read can straddle a chunk boundary, so it is copied in runs.
                        val run = minOf(length - loaded, chunk.size - chunkOffset)
                        chunk.copyInto(copied, loaded, chunkOffset, chunkOffset + run)
                        loaded += run
                    }
                }
                try {
                    checkActive()
                    output.write(copied, 0, length)
                } finally {
                    copied.fill(0)
                }
                start += length
            }
        } finally {
            header.fill(0)
            copied.fill(0)
        }
    }

    @Synchronized
    override fun close() {
        // Zeroes the audio before dropping it; calling close again does no harm.
        chunks.forEach { it.fill(0) }
        chunks.clear()
        count = 0
        closed = true
    }

    override fun toString(): String = "VoiceWavBuffer([redacted])"

    companion object {
        const val MAX_SECONDS = 300
        const val SAMPLE_RATE = 16_000
        const val MAX_PCM_BYTES = MAX_SECONDS * SAMPLE_RATE * 2
        private const val CHUNK_BYTES = 32 * 1_024
    }
}
