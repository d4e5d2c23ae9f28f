/*
 * Keeps encrypted clipboard images in an app-private tree under filesDir/clipboard-images, with
 * staging, blobs and thumbs subdirectories. Capture reads bounded input, checks that the image
 * header agrees with the platform decoder, builds a PNG thumbnail of at most 256 pixels per side,
 * and writes both files encrypted into staging. That write happens under a process-wide lock that
 * enforces a 64 MiB total. publish then renames the staged pair into blobs and thumbs under the
 * same id, and readers decrypt, converting any legacy plaintext file on first read. Deletion also
 * checks the AtomicFile .bak and .new siblings, and the transfer helpers revalidate bytes against
 * SavedClipImage metadata.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.util.AtomicFile
import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.security.PrivateContentCipher
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/** Stores encrypted clipboard images in an app-private tree. */
class ClipboardImageStore(
    context: Context,
    private val beforeEncryptedCommit: (File) -> Unit
) {
    /**
     * Uses a no-op commit hook, so writeEncrypted verifies and commits without pausing.
     */
    constructor(context: Context) : this(context, {})

    /**
     * The id names the published blob and thumbnail and is part of both encryption purposes.
     * original and thumbnail are staging files, and the thumbnail's staging name is a separate
     * UUID, not id.
     */
    data class Staged(
        val id: String,
        val original: File,
        val thumbnail: File,
        val image: SavedClipImage
    )

    private val files = context.filesDir
    private val root = File(files, "clipboard-images")

    /**
     * Creates the subdirectory lazily. Every call rechecks that root and the subdirectory are real
     * directories whose canonical parent is the expected one, and a failed check throws
     * IllegalStateException before any file is touched.
     */
    private fun directory(name: String): File {
        check(!Files.isSymbolicLink(root.toPath()) && root.canonicalFile.parentFile == files.canonicalFile)
        check(root.isDirectory || root.mkdirs())
        val directory = File(root, name)
        check(!Files.isSymbolicLink(directory.toPath()) && directory.canonicalFile.parentFile == root.canonicalFile)
        check(directory.isDirectory || directory.mkdirs())
        return directory
    }

    // Only ids accepted by ClipboardImagePolicy are used as file names.
    private fun file(kind: String, id: String): File {
        // The id must survive a round trip through the policy's path parser unchanged, otherwise
        // this throws IllegalArgumentException. This keeps separators and other unexpected names
        // out of file paths.
        require(ClipboardImagePolicy.imageId("/image/$id") == id)
        val directory = directory(kind)
        val file = File(directory, id)
        // A predictable final path must never resolve outside the private tree.
        check(
            !Files.isSymbolicLink(file.toPath()) &&
                file.canonicalFile.parentFile == directory.canonicalFile
        )
        return file
    }

    /**
     * Returns the summed length of every file in staging, blobs and thumbs, without recursing into
     * subdirectories.
     */
    fun diskBytes(): Long {
        // Creating the three subdirectories first makes sure they exist before root is listed, so
        // only those three names are allowed at the top level.
        val directories = listOf("staging", "blobs", "thumbs").map(::directory)
        // A symlink/special file under this namespace could make metadata
        // measurements disagree with the later bounded data reads.
        require(
            root.listFiles().orEmpty().all {
                it.name in setOf("staging", "blobs", "thumbs")
            }
        )
        return directories.sumOf { directory ->
            // Every entry must be a regular file for its length to count.
            directory.listFiles().orEmpty().sumOf {
                // A nested directory, symlink or special file makes the whole measurement fail
                // rather than be skipped.
                require(it.isFile && !Files.isSymbolicLink(it.toPath()))
                it.length()
            }
        }
    }

    fun stage(
        input: InputStream,
        mime: String,
        valid: () -> Boolean
    ): Staged = stageInternal(input, mime, valid) { _, _, _ -> }

    /**
     * Re-encodes a shared image from its decoded pixels before staging it, so
     * only the re-encoded bytes are stored.
     */
    internal fun stageShared(
        input: InputStream,
        mime: String,
        valid: () -> Boolean
    ): Staged {
        val source = ClearingBuffer()
        val chunk = ByteArray(16384)
        // The source is read into memory up to MAX_ORIGINAL_BYTES, and valid() is checked around
        // every read so a caller that is no longer current stops the copy.
        val bytes = try {
            while (true) {
                check(valid())
                val count = input.read(chunk)
                check(valid())
                if (count < 0) break
                // A read that returns zero bytes is rejected as well, so a stream that never
                // advances cannot spin this loop.
                require(count > 0 && source.size() + count <= MAX_ORIGINAL_BYTES)
                source.write(chunk, 0, count)
            }
            source.toByteArray()
        } finally {
            // toByteArray has already copied the data, so clearing only zeroes the working buffer
            // and the read chunk.
            source.clear()
            chunk.fill(0)
        }
        try {
            val metadata = (
                if (mime == "image/*") {
                    listOf("image/png", "image/jpeg", "image/webp")
                        .firstNotNullOfOrNull { ClipboardImagePolicy.inspect(bytes, it) }
                } else ClipboardImagePolicy.inspect(bytes, mime)
                ) ?: throw IllegalStateException("Unsupported image")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The platform's bounds-only decode must report the same size and type as the policy's
            // own header parse, or the bytes are refused before a full decode.
            require(
                bounds.outWidth == metadata.width &&
                    bounds.outHeight == metadata.height &&
                    bounds.outMimeType == metadata.mime
            )
            check(valid())
            // Pixels are decoded as sRGB ARGB_8888, so only the decoded pixels, not the source's
            // own encoding, reach the stored file.
            val decodeOptions = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            }
            val pixels = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOptions)
                ?: throw IllegalStateException("Image decode failed")
            try {
                require(pixels.width == metadata.width && pixels.height == metadata.height)
                val output = ClearingBuffer()
                // Caps the re-encoded output at MAX_ORIGINAL_BYTES and checks valid() on every
                // write, which aborts compress partway if the caller stops being current.
                val bounded = object : OutputStream() {
                    override fun write(b: Int) {
                        check(valid())
                        require(output.size() < MAX_ORIGINAL_BYTES)
                        output.write(b)
                    }

                    override fun write(b: ByteArray, off: Int, len: Int) {
                        check(valid())
                        require(len <= MAX_ORIGINAL_BYTES - output.size())
                        output.write(b, off, len)
                    }
                }
                // JPEG input is re-encoded as JPEG. PNG and WebP input are both re-encoded as PNG.
                val jpeg = metadata.mime == "image/jpeg"
                val encoded = try {
                    check(
                        valid() && pixels.compress(
                            if (jpeg) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG,
                            95,
                            bounded
                        )
                    )
                    output.toByteArray()
                } finally {
                    output.clear()
                }
                try {
                    check(valid())
                    // The re-encoded bytes go through the normal stage path, which inspects them
                    // again and applies the storage quota.
                    return stage(
                        ByteArrayInputStream(encoded),
                        if (jpeg) "image/jpeg" else "image/png",
                        valid
                    )
                } finally {
                    // encoded, the decoded bitmap and the source bytes are released or zeroed in
                    // nested finally blocks, whether staging succeeds or fails.
                    encoded.fill(0)
                }
            } finally {
                pixels.recycle()
            }
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * @param beforeWrite called after the ids are generated and before the
     * first durable write; cleanup on failure includes its files.
     */
    private fun stageInternal(
        input: InputStream,
        mime: String,
        keyboardIsCurrent: () -> Boolean,
        beforeWrite: (String, File, File) -> Unit
    ): Staged {
        // The original and its thumbnail get independent random names in staging, and both go
        // through file()'s id and path checks.
        val id = UUID.randomUUID().toString()
        val image = file("staging", id)
        val preview = file("staging", UUID.randomUUID().toString())
        var original = ByteArray(0)
        var thumbnail = ByteArray(0)
        try {
            // The hook runs before any write, inside the try, so files it creates are deleted by
            // the catch below if staging fails.
            beforeWrite(id, image, preview)
            // This is an early estimate taken before reading. For example, with 63 MiB already
            // used the budget is 1,048,576 bytes, so reading fails once the original exceeds
            // 1,048,576 - 524,288 - 2,048 = 522,240 bytes.
            val writeBudget = (MAX_BYTES - diskBytes()).coerceAtLeast(0)
            val sourceBuffer = ClearingBuffer()
            val buffer = ByteArray(16384)
            original = try {
                while (true) {
                    check(keyboardIsCurrent())
                    val count = input.read(buffer)
                    check(keyboardIsCurrent())
                    if (count < 0) break
                    require(
                        sourceBuffer.size() + count <= MAX_ORIGINAL_BYTES &&
                            sourceBuffer.size() + count + MAX_THUMB_BYTES + PRIVATE_FILE_OVERHEAD <= writeBudget
                    ) { "Image storage limit" }
                    sourceBuffer.write(buffer, 0, count)
                }
                sourceBuffer.toByteArray()
            } finally {
                buffer.fill(0)
                sourceBuffer.clear()
            }
            check(keyboardIsCurrent())
            val metadata = (
                if (mime == "image/*") {
                    listOf("image/png", "image/jpeg", "image/webp")
                        .firstNotNullOfOrNull { ClipboardImagePolicy.inspect(original, it) }
                } else ClipboardImagePolicy.inspect(original, mime)
                ) ?: throw IllegalStateException("Unsupported image")
            // The SHA-256 of the plain original is kept as 64 lowercase hex characters and later
            // compared by validateTransfer.
            val digest = MessageDigest.getInstance("SHA-256").digest(original)
                .joinToString("") { "%02x".format(it) }
            val headerOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(original, 0, original.size, headerOptions)
            require(
                headerOptions.outWidth == metadata.width &&
                    headerOptions.outHeight == metadata.height &&
                    headerOptions.outMimeType == metadata.mime
            )
            // Doubles the sample size until the longest side, rounded up after sampling, is at
            // most 512. For a 3000×2000 image the steps give 3000, 1500, 750 and then 375, so the
            // sample size is 8.
            var sampleSize = 1
            while (
                (max(metadata.width, metadata.height) + sampleSize - 1) / sampleSize > 512
            ) {
                sampleSize *= 2
            }
            check(keyboardIsCurrent())
            val decodeOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val source = BitmapFactory.decodeByteArray(original, 0, original.size, decodeOptions)
                ?: throw IllegalStateException("Image decode failed")
            try {
                // The decoder's actual output is checked again, because the loop above only
                // predicts the sampled size.
                require(source.width <= 512 && source.height <= 512)
                // The scale never goes above 1, so small images are not enlarged. A 375×250 decode
                // scales by 256/375 to 256×170, and the minimum of 1 keeps very thin images at one
                // pixel.
                val scale = min(1.0, 256.0 / max(source.width, source.height))
                val scaled = Bitmap.createScaledBitmap(
                    source,
                    (source.width * scale).toInt().coerceAtLeast(1),
                    (source.height * scale).toInt().coerceAtLeast(1),
                    true
                )
                thumbnail = try {
                    val previewBuffer = ClearingBuffer()
                    try {
                        // Counts the bytes passing into previewBuffer and throws as soon as the
                        // PNG would pass MAX_THUMB_BYTES.
                        val limited = object : FilterOutputStream(previewBuffer) {
                            var count = 0L
                            override fun write(value: Int) {
                                count += 1
                                require(count <= MAX_THUMB_BYTES)
                                out.write(value)
                            }
                            override fun write(b: ByteArray, off: Int, len: Int) {
                                require(count + len <= MAX_THUMB_BYTES)
                                out.write(b, off, len)
                                count += len
                            }
                        }
                        check(scaled.compress(Bitmap.CompressFormat.PNG, 100, limited))
                        previewBuffer.toByteArray()
                    } finally {
                        previewBuffer.clear()
                    }
                } finally {
                    // createScaledBitmap can return source itself when the size is unchanged, so
                    // only a distinct scaled copy is recycled here.
                    if (scaled != source) scaled.recycle()
                }
            } catch (error: Throwable) {
                source.recycle()
                throw error
            }
            source.recycle()
            require(thumbnail.size in 1..MAX_THUMB_BYTES.toInt())
            check(keyboardIsCurrent())
            // Validate and write as one quota-linearized reservation so two
            // independently bounded clients cannot jointly exceed the cap.
            synchronized(stagingBudgetLock) {
                check(keyboardIsCurrent())
                require(
                    diskBytes() + original.size + thumbnail.size +
                        PRIVATE_FILE_OVERHEAD <= MAX_BYTES
                ) { "Image storage limit" }
                // These purpose strings must match the ones readOriginal and thumbnail pass when
                // they decrypt.
                writeEncrypted(image, original, "image-original:$id")
                check(keyboardIsCurrent())
                writeEncrypted(preview, thumbnail, "image-thumbnail:$id")
                check(keyboardIsCurrent())
            }
            val saved = SavedClipImage(
                id,
                metadata.mime,
                metadata.width,
                metadata.height,
                original.size.toLong(),
                thumbnail.size.toLong(),
                digest
            )
            return Staged(id, image, preview, saved)
        } catch (error: Throwable) {
            // Deletes both staging targets with their AtomicFile siblings, even if nothing was
            // written yet.
            AtomicFile(image).delete()
            AtomicFile(preview).delete()
            throw error
        } finally {
            // original and thumbnail are zeroed on every path, so the returned Staged holds
            // metadata and file handles but no plaintext.
            original.fill(0)
            thumbnail.fill(0)
        }
    }

    /**
     * clear zeroes the whole backing array, including spare capacity, before reset drops the
     * count.
     */
    private class ClearingBuffer : ByteArrayOutputStream() {
        fun clear() {
            buf.fill(0)
            reset()
        }
    }

    /**
     * Publication checks the targets, then renames the original first. If the thumbnail rename
     * fails, the already-moved blob is deleted and the staged thumbnail stays in staging.
     */
    fun publish(staged: Staged) {
        // Published ids are immutable; an existing blob or thumbnail is never replaced.
        val image = file("blobs", staged.id)
        val preview = file("thumbs", staged.id)
        if (image.exists() || preview.exists()) {
            throw IllegalStateException("Image identity already exists")
        }
        // renameTo reports failure by returning false, which check turns into an exception.
        check(staged.original.renameTo(image))
        try {
            check(staged.thumbnail.renameTo(preview))
        } catch (error: Throwable) {
            image.delete()
            throw error
        }
    }

    fun discard(staged: Staged) {
        delete(staged.original)
        delete(staged.thumbnail)
    }

    /**
     * A file counts as present if either it or its AtomicFile backup exists, because opening it
     * for reading can recover from the backup.
     */
    fun original(id: String): File? = file("blobs", id).takeIf {
        it.isFile || File(it.path + ".bak").isFile
    }

    /**
     * Decrypts the blob, and the first read of a legacy plaintext file rewrites it encrypted.
     */
    fun readOriginal(id: String): ByteArray? = readEncrypted(
        file("blobs", id),
        MAX_ORIGINAL_BYTES,
        "image-original:$id"
    )

    fun thumbnail(id: String): ByteArray? = readEncrypted(
        file("thumbs", id),
        MAX_THUMB_BYTES.toInt(),
        "image-thumbnail:$id"
    )

    /** Encrypts a legacy plaintext original and thumbnail in place. */
    fun ensureEncrypted(id: String) {
        // Reading each file through readEncrypted performs the conversion, and the order means the
        // original is converted before the thumbnail.
        migrateIfLegacy(file("blobs", id), MAX_ORIGINAL_BYTES, "image-original:$id")
        migrateIfLegacy(file("thumbs", id), MAX_THUMB_BYTES.toInt(), "image-thumbnail:$id")
    }

    private fun migrateIfLegacy(target: File, limit: Int, purpose: String) {
        // A missing file is an error here, and the returned plaintext is only zeroed, never used.
        val bytes = readEncrypted(target, limit, purpose)
            ?: throw IllegalStateException("A saved clipboard image is missing")
        bytes.fill(0)
    }

    private fun writeEncrypted(target: File, plain: ByteArray, purpose: String) {
        // Seals the bytes, writes them through AtomicFile and syncs them. The hook then sees the
        // file about to become authoritative, and that file is decrypted and compared with the
        // input before finishWrite is allowed.
        val sealed = PrivateContentCipher.encrypt(plain, purpose)
        val atomic = AtomicFile(target)
        val output = atomic.startWrite()
        try {
            output.write(sealed)
            output.fd.sync()
            // The sealed bytes are in either a .new sibling or the target itself, depending on how
            // AtomicFile writes, and whichever exists is the one checked.
            val committed = File(target.path + ".new").takeIf { it.isFile } ?: target
            beforeEncryptedCommit(committed)
            // Verify the exact temporary object that can become authoritative
            // before deleting the AtomicFile rollback copy.
            val verified = committed.inputStream().use { stream ->
                PrivateContentCipher.decrypt(stream.readBytesBounded(plain.size + 1024), purpose)
            }
            try {
                check(verified.contentEquals(plain)) {
                    "Image encryption verification failed"
                }
            } finally {
                verified.fill(0)
            }
            atomic.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite discards the candidate and leaves the previous committed file in place.
            atomic.failWrite(output)
            throw error
        }
        // After commit, the target is read back with one spare byte of room, so a longer file also
        // fails the comparison with sealed.
        val committedBytes = target.inputStream().use {
            it.readBytesBounded(sealed.size + 1)
        }
        if (!committedBytes.contentEquals(sealed)) {
            throw IllegalStateException(
                "Image encryption commit incomplete; original and candidate retained"
            )
        }
        // Leftover siblings must be removable, otherwise an older copy could outlive the commit.
        listOf(File(target.path + ".bak"), File(target.path + ".new")).forEach {
            if (it.exists() && !it.delete()) {
                throw IllegalStateException("Image encryption cleanup unavailable")
            }
        }
    }

    /**
     * Returns null only when neither the file nor its backup exists. The read allows 1024 bytes
     * beyond the plaintext limit for the sealed format's extra bytes.
     */
    private fun readEncrypted(target: File, maximumPlainBytes: Int, purpose: String): ByteArray? {
        if (!target.exists() && !File(target.path + ".bak").exists()) return null
        val persisted = AtomicFile(target).openRead().use {
            it.readBytesBounded(maximumPlainBytes + 1024)
        }
        if (PrivateContentCipher.isEncrypted(persisted)) {
            return PrivateContentCipher.decrypt(persisted, purpose).also {
                require(it.size in 1..maximumPlainBytes)
            }
        }
        // Legacy plaintext must be non-empty, within the limit and a recognised image before it is
        // rewritten.
        require(persisted.size in 1..maximumPlainBytes)
        // Encrypt only after proving this old file is an image.
        require(
            listOf("image/png", "image/jpeg", "image/webp").any {
                ClipboardImagePolicy.inspect(persisted, it) != null
            }
        ) { "Unrecognized clipboard image; original retained" }
        return try {
            writeEncrypted(target, persisted, purpose)
            // A copy is returned because persisted is zeroed in the finally block.
            persisted.copyOf()
        } finally {
            persisted.fill(0)
        }
    }

    /**
     * Removes both published files for the id, and the id must pass file()'s checks.
     */
    fun remove(id: String) {
        delete(file("blobs", id))
        delete(file("thumbs", id))
    }

    private fun delete(file: File) {
        // AtomicFile.delete removes the file and its backup, and the check then confirms that no
        // .bak or .new copy is left.
        AtomicFile(file).delete()
        // AtomicFile's rollback sibling is not exposed, but it must not survive
        // a user delete. Verify, rather than assume, that every possible
        // persisted copy is gone.
        check(
            listOf(
                file,
                File(file.path + ".bak"),
                File(file.path + ".new")
            ).none(File::exists)
        ) { "Image cleanup unavailable" }
    }

    fun sweep(ids: Set<String>, staging: Boolean = false) {
        // A name is kept if it, or that name with .bak removed, is in ids. With ids {a} and blobs
        // holding a, a.bak, a.new and b, only a.new and b are deleted.
        listOf("blobs", "thumbs").forEach { kind ->
            directory(kind).listFiles().orEmpty().forEach {
                // Any blob or thumbnail not named in ids, directly or through its backup sibling, is
                // deleted. Passing staging clears every staged file.
                if (it.name !in ids && it.name.removeSuffix(".bak") !in ids) delete(it)
            }
        }
        // Staging files are deleted without comparing names against ids.
        if (staging) directory("staging").listFiles().orEmpty().forEach(::delete)
    }

    /**
     * Deletes one staging file by id, so the id must pass the same checks as a published id.
     */
    internal fun discardTransferStage(id: String) = delete(file("staging", id))

    /** Reads an original and validates it against its saved metadata. */
    internal fun transferOriginal(metadata: SavedClipImage): ByteArray {
        // On any validation failure the decrypted bytes are zeroed before the error propagates,
        // and on success the caller owns the bytes.
        val bytes = readOriginal(metadata.blobId)
            ?: throw IllegalStateException("A saved clipboard image is missing")
        try {
            validateTransfer(bytes, metadata)
            return bytes
        } catch (error: Throwable) {
            bytes.fill(0)
            throw error
        }
    }

    /** Stage restored bytes for settings, leaving publication to that owner. */
    internal fun stageTransfer(
        bytes: ByteArray,
        metadata: SavedClipImage,
        beforeWrite: (String, File, File) -> Unit
    ): Staged {
        // The bytes are checked against the metadata before staging, and staging uses the recorded
        // type instead of the wildcard, with an always-current validity check.
        validateTransfer(bytes, metadata)
        val staged = stageInternal(
            ByteArrayInputStream(bytes),
            metadata.mime,
            keyboardIsCurrent = { true },
            beforeWrite = beforeWrite
        )
        try {
            // The staged record must match the expected digest and size, which ties the stored
            // bytes to the metadata that was checked.
            require(
                staged.image.digest == metadata.digest &&
                    staged.image.bytes == metadata.bytes
            ) { "Image changed during restore" }
            // Sync both staged files before handing them to their owner.
            FileOutputStream(staged.original, true).use { it.fd.sync() }
            FileOutputStream(staged.thumbnail, true).use { it.fd.sync() }
            return staged
        } catch (error: Throwable) {
            // On failure both staged files are deleted before the error is rethrown.
            discard(staged)
            throw error
        }
    }

    companion object {
        /**
         * Thumbnails may take 512 KiB, originals 8 MiB, and the three directories together 64 MiB.
         */
        const val MAX_THUMB_BYTES = 512L * 1024L
        private const val MAX_BYTES = 64L * 1024L * 1024L
        private const val MAX_ORIGINAL_BYTES = 8 * 1024 * 1024
        // Allowance reserved beyond the plain image bytes when checking the quota.
        private const val PRIVATE_FILE_OVERHEAD = 2048

        /**
         * A single lock object for the whole process, shared by every store instance.
         */
        private val stagingBudgetLock = Any()

        /**
         * The checks run from cheapest to most costly: size, header parse under the recorded type,
         * dimensions, digest, then a sampled decode.
         */
        internal fun validateTransfer(bytes: ByteArray, metadata: SavedClipImage) {
            require(bytes.size.toLong() == metadata.bytes)
            val inspected = ClipboardImagePolicy.inspect(bytes, metadata.mime)
                ?: throw IllegalStateException("Invalid clipboard image")
            require(
                inspected.width == metadata.width &&
                    inspected.height == metadata.height
            )
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) }
            require(digest == metadata.digest) {
                "Clipboard image checksum does not match"
            }
            validateBitmap(bytes, metadata.mime, metadata.width, metadata.height)
        }

        // Uses the same bounded sampled decode as capture.
        internal fun validateBitmap(bytes: ByteArray, mime: String, width: Int, height: Int) {
            // Runs the same bounds-only header check that capture uses, so the recorded size and
            // type must match the platform decoder.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            require(
                options.outWidth == width &&
                    options.outHeight == height &&
                    options.outMimeType == mime
            )
            var sampleSize = 1
            while (
                (max(width, height) + sampleSize - 1) / sampleSize > 512
            ) {
                sampleSize *= 2
            }
            val options2 = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options2)
                ?: throw IllegalStateException("Image decode failed")
            try {
                // The sampled bitmap must be non-empty and at most 512 pixels per side, and it is
                // recycled whether or not it passes.
                require(bitmap.width in 1..512 && bitmap.height in 1..512)
            } finally {
                bitmap.recycle()
            }
        }
    }
}
