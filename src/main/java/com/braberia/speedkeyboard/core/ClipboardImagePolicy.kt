/*
 * Checks clipboard image requests and bytes before they are used. imageId accepts only a /image/
 * path whose rest is an id of lowercase hex groups shaped 8-4-4-4-12, and acceptsMime matches a
 * supported MIME type against what a clip advertises. inspect picks the PNG, JPEG or WebP parser
 * from the declared MIME type alone and walks the bytes structurally; it decodes no pixels, except
 * that PNG image data is inflated to check the scanline layout. Each parser returns Metadata with
 * dimensions and byte count, or null on the first violation. All share the endian readers and
 * validDimensions, cap chunks or segments at 4096 and return null once the current thread is
 * interrupted.
 */
package com.braberia.speedkeyboard.core

import java.util.zip.CRC32
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/** Validates clipboard image paths, MIME types and PNG, JPEG and WebP payloads. */
object ClipboardImagePolicy {
    /**
     * Upper bound for an inspected payload; inspect rejects larger arrays, and the PNG parser also
     * caps a single chunk length with it.
     */
    const val MAX_SOURCE_BYTES = 8 * 1024 * 1024
    const val MAX_STORE_BYTES = 64L * 1024 * 1024
    /**
     * Limit for each side; together with MAX_PIXELS, a 6000 by 4000 image (exactly 24,000,000
     * pixels) passes, while 6000 by 4001 fails.
     */
    const val MAX_AXIS = 32_768
    const val MAX_PIXELS = 24_000_000L
    const val MAX_THUMB_AXIS = 256

    /**
     * Matches the whole id: five lowercase hex groups of 8, 4, 4, 4 and 12 characters separated by
     * hyphens.
     */
    private val id = Regex(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
    )

    /**
     * removePrefix returns the input unchanged when the prefix is absent, so the equality check
     * rejects ids given without "/image/"; for example "abc" yields "abc", and "/image/abc" is not
     * equal to "abc"... rather, "/image/" plus "abc" is not "abc", so the result is null.
     */
    fun imageId(rawPath: String): String? {
        val value = rawPath.removePrefix("/image/")
        return value.takeIf { rawPath == "/image/$it" && id.matches(it) }
    }

    /**
     * The product is computed in Long so that two sides near MAX_AXIS cannot overflow Int before
     * the pixel comparison.
     */
    fun validDimensions(width: Int, height: Int) =
        width in 1..MAX_AXIS && height in 1..MAX_AXIS && width.toLong() * height <= MAX_PIXELS

    /**
     * A null advertised array gives false, because the safe call yields null, which is not equal
     * to true; wildcard entries accept any of the three supported types.
     */
    fun acceptsMime(advertised: Array<String>?, mime: String) =
        mime in setOf("image/png", "image/jpeg", "image/webp") &&
            advertised?.any { it == mime || it == "image/*" || it == "*/*" } == true

    data class Metadata(val mime: String, val width: Int, val height: Int, val bytes: Int)

    /**
     * Payloads that are empty or larger than MAX_SOURCE_BYTES are refused before parsing;
     * IllegalArgumentException and DataFormatException raised while parsing become null as well.
     */
    fun inspect(bytes: ByteArray, declaredMime: String): Metadata? {
        if (bytes.size !in 1..MAX_SOURCE_BYTES) return null
        return try {
            when (declaredMime) {
                "image/png" -> png(bytes)
                "image/jpeg" -> jpeg(bytes)
                "image/webp" -> webp(bytes)
                else -> null
            }
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: DataFormatException) {
            null
        }
    }

    /**
     * Big-endian readers: u16 and u32 combine two or four unsigned bytes, with the most
     * significant byte first; u32 returns a Long so that values of 2^31 and above stay positive.
     */
    private fun u8(b: ByteArray, p: Int) = b[p].toInt() and 0xff
    private fun u16(b: ByteArray, p: Int) = (u8(b, p) shl 8) or u8(b, p + 1)
    private fun u32(b: ByteArray, p: Int) =
        (u8(b, p).toLong() shl 24) or (u8(b, p + 1).toLong() shl 16) or
        (u8(b, p + 2).toLong() shl 8) or u8(b, p + 3).toLong()

    /**
     * Walks the chunks (length, type, data, CRC) from the signature to IEND, tracking header
     * fields and ordering flags, then verifies the inflated IDAT stream against the expected row
     * sizes.
     */
    private fun png(b: ByteArray): Metadata? {
        val signature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
        // The smallest file accepted holds the signature, a 13-byte IHDR chunk with its 12 bytes
        // of framing, and an empty IEND chunk.
        if (b.size < 8 + 12 + 13 + 12 || !b.copyOfRange(0, 8).contentEquals(signature)) return null
        var p = 8
        var chunks = 0
        var width = 0
        var height = 0
        var bitDepth = 0
        var colorType = 0
        var interlace = 0
        var sawPalette = false
        var sawTransparency = false
        var idatEnded = false
        // Stores the byte ranges of IDAT payloads so the split stream can later be inflated in
        // place, without copying it.
        val idat = mutableListOf<IntRange>()
        while (!Thread.currentThread().isInterrupted) {
            if (++chunks > 4096 || b.size - p < 12) return null
            val len = u32(b, p)
            // The length is compared as a Long against the bytes left after the 12 framing bytes,
            // so n and crcStart stay inside the array.
            if (len > MAX_SOURCE_BYTES.toLong() || len > b.size - p - 12) return null
            val n = len.toInt()
            val typeStart = p + 4
            val dataStart = p + 8
            val crcStart = dataStart + n
            val type = IntArray(4) { u8(b, typeStart + it) }
            // Type bytes must be ASCII letters; the third must be uppercase (bit 0x20 clear).
            if (type.any { it !in 65..90 && it !in 97..122 }) return null
            if ((type[2] and 0x20) != 0) return null
            val name = String(b, typeStart, 4, Charsets.US_ASCII)
            // The CRC covers the four type bytes plus the data, and is compared with the
            // big-endian value stored after the data.
            val crc = CRC32().apply { update(b, typeStart, 4 + n) }.value
            if (crc != u32(b, crcStart)) return null
            if (chunks == 1 && name != "IHDR") return null
            // Once any other chunk follows an IDAT, IDAT data is treated as finished, so a later
            // IDAT is rejected and IDAT chunks must be consecutive.
            if (idat.isNotEmpty() && name != "IDAT") idatEnded = true
            when (name) {
                "IHDR" -> {
                    if (chunks != 1 || n != 13) return null
                    val w = u32(b, dataStart)
                    val h = u32(b, dataStart + 4)
                    // Comparing the Long values first keeps widths at or above 2^31 from being
                    // converted to Int.
                    if (w > MAX_AXIS || h > MAX_AXIS || !validDimensions(w.toInt(), h.toInt())) return null
                    width = w.toInt(); height = h.toInt()
                    bitDepth = u8(b, dataStart + 8); colorType = u8(b, dataStart + 9)
                    interlace = u8(b, dataStart + 12)
                    val valid = when (colorType) {
                        0 -> bitDepth in setOf(1, 2, 4, 8, 16)
                        3 -> bitDepth in setOf(1, 2, 4, 8)
                        2, 4, 6 -> bitDepth in setOf(8, 16)
                        else -> false
                    }
                    // The compression and filter method bytes must be zero, and interlace must be
                    // 0 or 1.
                    if (!valid || u8(b, dataStart + 10) != 0 ||
                        u8(b, dataStart + 11) != 0 || interlace !in 0..1) return null
                }
                "PLTE" -> {
                    // A palette must come before image data and is not allowed for the grey types
                    // 0 and 4. Its length must be a multiple of three with 1 to 256 entries, and
                    // for type 3 no more than 2^bitDepth entries; at bit depth 4, that is 16
                    // entries, or 48 bytes.
                    if (sawPalette || idat.isNotEmpty() ||
                        colorType in setOf(0, 4) || n !in 3..768 ||
                        n % 3 != 0 || (colorType == 3 && n / 3 > (1 shl bitDepth))
                    ) return null
                    sawPalette = true
                }
                "tRNS" -> {
                    if (sawTransparency || idat.isNotEmpty()) return null
                    val valid = when (colorType) {
                        0 -> n == 2
                        2 -> n == 6
                        // For palette images, tRNS holds one alpha byte per entry and must follow
                        // PLTE.
                        3 -> sawPalette && n in 1..(1 shl bitDepth)
                        else -> false
                    }
                    if (!valid) return null
                    sawTransparency = true
                }
                "IDAT" -> {
                    if (idatEnded || (colorType == 3 && !sawPalette)) return null
                    idat += dataStart until crcStart
                }
                "IEND" -> {
                    // IEND must be empty, end exactly at the array end and follow at least one
                    // IDAT.
                    if (n != 0 || crcStart + 4 != b.size || idat.isEmpty()) return null
                    val channels = when (colorType) { 0, 3 -> 1; 2 -> 3; 4 -> 2; else -> 4 }
                    // Bits per pixel are bitDepth times channels; for example, 8-bit RGBA gives
                    // 32.
                    val expected = pngRows(width, height, bitDepth * channels, interlace)
                    if (!validPngStream(b, idat, expected)) return null
                    return Metadata("image/png", width, height, b.size)
                }
                "acTL", "fcTL", "fdAT" -> return null // animated PNG chunks are rejected
                else -> if (type[0] in 65..90) return null // reject unknown critical chunks
            }
            p = crcStart + 4
        }
        // Reached only when the thread is interrupted.
        return null
    }

    /**
     * Gives the byte length of every scanline, excluding its filter byte. A row is the ceiling of
     * w*bits/8: 3 pixels at 24 bits give (72+7)/8 = 9 bytes.
     */
    private fun pngRows(w: Int, h: Int, bits: Int, interlace: Int): IntArray {
        if (interlace == 0) {
            val row = (w * bits.toLong() + 7) / 8
            return IntArray(h) { row.toInt() }
        }
        // Start offsets and steps for the seven interlace passes; passes whose width or height is
        // zero contribute no rows, so a 1 by 1 image yields just one row from pass 0.
        val sx = intArrayOf(0, 4, 0, 2, 0, 1, 0)
        val sy = intArrayOf(0, 0, 4, 0, 2, 0, 1)
        val dx = intArrayOf(8, 8, 4, 4, 2, 2, 1)
        val dy = intArrayOf(8, 8, 8, 4, 4, 2, 2)
        val rows = mutableListOf<Int>()
        for (pass in 0..6) {
            val pw = (w - sx[pass] + dx[pass] - 1) / dx[pass]
            val ph = (h - sy[pass] + dy[pass] - 1) / dy[pass]
            if (pw <= 0 || ph <= 0) continue
            repeat(ph) { rows += ((pw * bits.toLong() + 7) / 8).toInt() }
        }
        return rows.toIntArray()
    }

    /**
     * Inflates the IDAT ranges in order and counts the output against rows: each scanline must
     * begin with a filter byte from 0 to 4, followed by exactly rows[i] bytes. remaining is -1
     * while a filter byte is expected, so 8-bit RGB at width 3 consumes 1 + 9 bytes per line.
     */
    private fun validPngStream(b: ByteArray, ranges: List<IntRange>, rows: IntArray): Boolean {
        val inflater = Inflater()
        try {
            val out = ByteArray(16 * 1024)
            var range = 0
            var row = 0
            var remaining = -1
            while (true) {
                if (inflater.finished()) {
                    // Success requires that the stream ended exactly after the last full row, with
                    // no unread input and only empty ranges left over.
                    return row == rows.size && remaining == -1 &&
                        inflater.remaining == 0 && ranges.drop(range).all { it.isEmpty() }
                }
                if (Thread.currentThread().isInterrupted) break
                if (inflater.needsInput()) {
                    // Empty IDAT ranges are skipped; running out of input before the stream
                    // finishes means the data is truncated.
                    while (range < ranges.size && ranges[range].isEmpty()) range++
                    if (range == ranges.size) return false
                    val r = ranges[range]
                    inflater.setInput(b, r.first, r.last - r.first + 1)
                    range++
                }
                val n = inflater.inflate(out)
                for (i in 0 until n) {
                    if (remaining < 0) {
                        if (row >= rows.size || u8(out, i) > 4) return false
                        remaining = rows[row++]
                    } else remaining--
                    if (remaining == 0) remaining = -1
                }
                // Zero output while the inflater needs no input and has not finished means it has
                // stalled, for example when a preset dictionary is required, so the loop stops
                // instead of spinning.
                if (n == 0 && !inflater.finished() && !inflater.needsInput()) return false
            }
            return false
        } finally { inflater.end() }
    }

    private fun asc(b: ByteArray, p: Int) = String(b, p, 4, Charsets.US_ASCII)
    /**
     * Reads n bytes as a little-endian unsigned value, lowest byte first.
     */
    private fun le(b: ByteArray, p: Int, n: Int) = (0 until n).fold(0L) { v, i ->
        v or (u8(b, p + i).toLong() shl (8 * i))
    }

    /**
     * Walks RIFF chunks after the WEBP header. flags stays -1 until a VP8X chunk is seen, so
     * without VP8X only a lone VP8 or VP8L first chunk is accepted; with it, the optional chunks
     * must agree with its flag bits.
     */
    private fun webp(b: ByteArray): Metadata? {
        // The RIFF size field must equal the bytes after its first eight, so any trailing data is
        // rejected.
        if (b.size < 12 + 8 + 6 || asc(b, 0) != "RIFF" || asc(b, 8) != "WEBP" ||
            le(b, 4, 4) != b.size - 8L
        ) return null
        var p = 12
        var chunks = 0
        var declaredW = 0
        var declaredH = 0
        var frameW = 0
        var frameH = 0
        var flags = -1
        var alpha = false
        var alphaRawLength = -1
        var image = false
        var iccp = false
        var exif = false
        var xmp = false
        while (p < b.size) {
            if (Thread.currentThread().isInterrupted || ++chunks > 4096 || b.size - p < 8) return null
            val namePos = p
            val type = asc(b, namePos)
            val n = (le(b, namePos + 4, 4).takeIf { it <= b.size - namePos - 8 } ?: return null).toInt()
            val dataPos = namePos + 8
            val paddedEnd = dataPos + n + (n and 1)
            // Odd-sized chunks carry one padding byte, which must be zero.
            if (paddedEnd > b.size || (n and 1) == 1 && u8(b, dataPos + n) != 0) return null
            p = paddedEnd
            val firstChunk = namePos == 12
            // With VP8X present, unknown chunks with printable names are skipped; without it, any
            // unlisted chunk is rejected.
            when (type) {
                "ANIM", "ANMF" -> return null
                "EXIF" -> {
                    // Each optional chunk may appear once, must be non-empty and needs its flag
                    // bit: EXIF uses 8, ICCP 0x20, XMP 4 and alpha 0x10.
                    if (flags < 0 || flags and 8 == 0 || exif || n == 0) return null
                    exif = true
                }
                "ICCP" -> {
                    // ICCP must come before any ALPH or image chunk.
                    if (flags < 0 || flags and 0x20 == 0 || iccp || alpha || image || n == 0) return null
                    iccp = true
                }
                "XMP " -> {
                    if (flags < 0 || flags and 4 == 0 || xmp || n == 0) return null
                    xmp = true
                }
                "ALPH" -> {
                    if (flags < 0 || flags and 0x10 == 0 || alpha || image || n < 2) return null
                    val h = u8(b, dataPos)
                    // The header byte's top two reserved bits must be clear, and both the
                    // pre-processing and compression fields may only be 0 or 1; compression 0
                    // means raw alpha data follows.
                    if (h and 0xc0 != 0 || (h shr 4) and 3 > 1 || h and 3 > 1) return null
                    alpha = true
                    if ((h and 3) == 0) alphaRawLength = n - 1
                }
                "VP8X" -> {
                    if (!firstChunk || flags != -1 || n != 10) return null
                    flags = u8(b, dataPos)
                    // Flag bits 0, 1, 6 and 7 and the 24-bit field after the flags must be zero.
                    if (flags and 0xc3 != 0 || le(b, dataPos + 1, 3) != 0L) return null
                    // Canvas sides are stored minus one in 24 bits, so a stored value of 0x27F
                    // gives 640.
                    declaredW = (le(b, dataPos + 4, 3) + 1).toInt()
                    declaredH = (le(b, dataPos + 7, 3) + 1).toInt()
                    if (!validDimensions(declaredW, declaredH)) return null
                }
                "VP8 " -> {
                    // Needs the 3-byte frame tag, the 3-byte start code and two 16-bit size
                    // fields; without VP8X it must be the first chunk.
                    if (image || flags < 0 && !firstChunk || n <= 10) return null
                    val frameTag = le(b, dataPos, 3).toInt()
                    // The frame tag's low bit must be 0, the version in bits 1 to 3 at most 3, and
                    // bit 4 set; the bits from 5 upward give the first partition size, which must
                    // fit inside the chunk.
                    if (frameTag and 1 != 0 || (frameTag shr 1) and 7 > 3 || frameTag and 0x10 == 0) return null
                    val partition = frameTag ushr 5
                    if (partition !in 1..(n - 10) || u8(b, dataPos + 3) != 0x9d ||
                        u8(b, dataPos + 4) != 0x01 || u8(b, dataPos + 5) != 0x2a
                    ) return null
                    // Only the low 14 bits hold the size; the top two bits are masked off.
                    frameW = le(b, dataPos + 6, 2).toInt() and 0x3fff
                    frameH = le(b, dataPos + 8, 2).toInt() and 0x3fff
                    // Under VP8X, the alpha flag must match whether an ALPH chunk was seen.
                    if (flags >= 0 && (flags and 0x10 != 0) != alpha) return null
                    if (!validDimensions(frameW, frameH) ||
                        flags >= 0 && (frameW != declaredW || frameH != declaredH)
                    ) return null
                    image = true
                }
                "VP8L" -> {
                    // The lossless header follows a fixed first byte; ALPH is not allowed with it.
                    if (image || flags < 0 && !firstChunk || alpha || n <= 5 || u8(b, dataPos) != 0x2f) return null
                    val bits = le(b, dataPos + 1, 4)
                    // The top three bits of the 32-bit field must be zero; below them are the
                    // 14-bit width and height, each stored minus one, so a stored 99 gives 100.
                    if (bits ushr 29 != 0L) return null
                    frameW = (bits and 0x3fff).toInt() + 1
                    frameH = ((bits ushr 14) and 0x3fff).toInt() + 1
                    if (!validDimensions(frameW, frameH) ||
                        flags >= 0 && (frameW != declaredW || frameH != declaredH)
                    ) return null
                    image = true
                }
                else -> if (flags >= 0 && type.any { it.code !in 0x20..0x7e }) return null else if (flags < 0) return null
            }
        }
        if (!image) return null
        // Every metadata flag set in VP8X needs its chunk, and every chunk present needs its flag.
        if (flags >= 0 && (
            (flags and 0x20 != 0) != iccp || (flags and 8 != 0) != exif || (flags and 4 != 0) != xmp
        )) return null
        // An uncompressed ALPH payload must hold exactly one byte per pixel.
        if (alphaRawLength >= 0 && alphaRawLength.toLong() != frameW.toLong() * frameH) return null
        return Metadata("image/webp", frameW, frameH, b.size)
    }

    /**
     * Walks marker segments from the start-of-image marker. It records the frame header, and the
     * quantisation and Huffman tables defined, then checks that each scan references only defined
     * tables. Entropy-coded data is skipped rather than decoded.
     */
    private fun jpeg(b: ByteArray): Metadata? {
        if (b.size < 4 || u8(b, 0) != 0xff || u8(b, 1) != 0xd8) return null
        var p = 2
        var segments = 0
        var frame = 0
        var width = 0
        var height = 0
        // Maps each frame component id to its quantisation table index.
        var components = LinkedHashMap<Int, Int>() // component id -> qtab
        var scanCount = 0
        val qtables = BooleanArray(4)
        val dcTables = BooleanArray(4)
        val acTables = BooleanArray(4)
        while (p < b.size) {
            if (Thread.currentThread().isInterrupted || ++segments > 4096) return null
            if (u8(b, p++) != 0xff) return null
            // Extra 0xff fill bytes before a marker are skipped.
            while (p < b.size && u8(b, p) == 0xff) p++
            if (p >= b.size) return null
            val marker = u8(b, p++)
            if (marker == 0xd9) {
                // The end-of-image marker must be the final byte and needs a frame, at least one
                // scan and a defined quantisation table for each component.
                return if (p == b.size && frame != 0 && scanCount > 0 &&
                    components.values.all(qtables::get)
                ) Metadata("image/jpeg", width, height, b.size) else null
            }
            // Markers that carry no length field are rejected here, since every accepted segment
            // must supply two length bytes.
            if (marker == 0 || marker == 1 || marker == 0xd8 || marker in 0xd0..0xd7 || p + 2 > b.size) return null
            val len = u16(b, p)
            // The length counts its own two bytes and must fit in the remaining data.
            if (len < 2 || len > b.size - p) return null
            val start = p + 2
            val end = p + len
            when (marker) {
                // Only baseline and progressive frames are accepted. Precision must be 8, with 1,
                // 3 or 4 components, each given an id, sampling factors from 1 to 4 and a table
                // index from 0 to 3.
                0xc0, 0xc2 -> {
                    if (frame != 0 || len < 8 || u8(b, start) != 8) return null
                    height = u16(b, start + 1)
                    width = u16(b, start + 3)
                    val n = u8(b, start + 5)
                    if (!validDimensions(width, height) || n !in setOf(1, 3, 4) || len != 8 + 3 * n) return null
                    var mcu = 0
                    repeat(n) { i ->
                        val off = start + 6 + i * 3
                        val id = u8(b, off); val sampling = u8(b, off + 1); val q = u8(b, off + 2)
                        if (id in components || sampling shr 4 !in 1..4 ||
                            sampling and 15 !in 1..4 || q !in 0..3
                        ) return null
                        mcu += (sampling shr 4) * (sampling and 15)
                        components[id] = q
                    }
                    // The sum of horizontal times vertical sampling per component is capped at 10;
                    // with 4:2:0 YCbCr, that is 4 + 1 + 1 = 6.
                    if (mcu > 10) return null
                    frame = marker
                }
                0xc1, 0xc3, 0xc5, 0xc6, 0xc7, 0xc9, 0xca, 0xcb, 0xcd, 0xce, 0xcf -> return null
                0xdb -> {
                    var q = start
                    while (q < end) {
                        val infoPos = q
                        val info = u8(b, infoPos); q++
                        val precision = info shr 4; val id = info and 15
                        if (precision !in 0..1 || id !in 0..3) return null
                        // Precision 0 tables hold 64 bytes and precision 1 tables 64 big-endian
                        // 16-bit values; zero entries are rejected.
                        val n = 64 * (precision + 1)
                        if (end - q < n) return null
                        repeat(64) { i ->
                            val value = if (precision == 0) u8(b, q + i) else u16(b, q + i * 2)
                            if (value == 0) return null
                        }
                        qtables[id] = true; q += n
                    }
                    if (q != end) return null
                }
                0xc4 -> {
                    var q = start
                    while (q < end) {
                        val infoPos = q
                        val info = u8(b, infoPos); q++
                        val klass = info shr 4; val id = info and 15
                        if (klass !in 0..1 || id !in 0..3 || end - q < 16) return null
                        var count = 0; var code = 1
                        repeat(16) { i ->
                            code = code * 2 - u8(b, q + i)
                            if (code < 0) return null
                            count += u8(b, q + i)
                        }
                        q += 16
                        // The total number of symbols must be from 1 to 256 and fit in the
                        // segment.
                        if (count !in 1..256 || count > end - q) return null
                        if (klass == 0) dcTables[id] = true else acTables[id] = true
                        q += count
                    }
                    if (q != end) return null
                }
                0xda -> {
                    // A scan needs a frame before it, and at most 256 scans are allowed.
                    if (frame == 0 || ++scanCount > 256 || len < 6) return null
                    val n = u8(b, start)
                    if (n !in 1..components.size || len != 6 + 2 * n) return null
                    val spectralStart = u8(b, end - 3)
                    val spectralEnd = u8(b, end - 2)
                    val approximation = u8(b, end - 1)
                    if (frame == 0xc0 && (
                            spectralStart != 0 || spectralEnd != 63 || approximation != 0
                        )
                    ) return null
                    // Progressive scans need ordered spectral bounds below 64, DC-only scans when
                    // starting at 0, a single component for AC scans, and approximation nibbles of
                    // at most 13.
                    if (frame == 0xc2 && (
                            spectralStart !in 0..63 || spectralStart > spectralEnd ||
                                spectralEnd >= 64 || (spectralStart == 0 && spectralEnd != 0) ||
                                (spectralStart > 0 && n != 1) ||
                                approximation shr 4 > 13 || approximation and 15 > 13
                        )
                    ) return null
                    val seen = mutableSetOf<Int>()
                    repeat(n) { i ->
                        val off = start + 1 + i * 2
                        val id = u8(b, off)
                        val selector = u8(b, off + 1)
                        val dc = selector shr 4; val ac = selector and 15
                        if (id !in components || !seen.add(id) || dc !in 0..3 || ac !in 0..3) return null
                        val q = components[id]!!
                        // A DC table is needed when the scan covers coefficient 0, and an AC table
                        // when it reaches past it.
                        if (!qtables[q] || spectralStart == 0 && !dcTables[dc] ||
                            spectralEnd > 0 && !acTables[ac]
                        ) return null
                    }
                    // Skip the entropy-coded data up to the next marker that is
                    // neither byte stuffing nor a restart marker.
                    var q = end
                    var terminated = false
                    while (q < b.size) {
                        if (u8(b, q) != 0xff) { q++; continue }
                        var r = q + 1
                        while (r < b.size && u8(b, r) == 0xff) r++
                        if (r == b.size) return null
                        val value = u8(b, r)
                        // Stuffed 0xff00 bytes and restart markers stay inside the scan; any other
                        // marker ends it.
                        if (value != 0 && value !in 0xd0..0xd7) {
                            terminated = true
                            break
                        }
                        q = r + 1
                    }
                    // The scan must be followed by a marker and contain at least one byte of data;
                    // parsing resumes at that marker, bypassing p = end.
                    if (!terminated || q == end) return null
                    p = q
                    continue
                }
                // A restart-interval segment has exactly two data bytes.
                0xdd -> if (len != 4) return null
                0xfe, in 0xe0..0xef -> Unit
                else -> return null
            }
            p = end
        }
        // Reached when the data ends without an end-of-image marker.
        return null
    }

}
