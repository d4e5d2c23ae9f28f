/*
 * Serves clipboard-history images through a read-only ContentProvider. Every lookup first parses
 * the URI with id(), which accepts only a plain content URI on the package's ".clipboard.images"
 * authority and maps its path to an image id through ClipboardImagePolicy. Each request then
 * builds a fresh ClipboardHistory to fetch metadata or open the file. A single-thread scheduler
 * started in onCreate runs reconcileImages every 60 seconds until shutdown. All write and call
 * entry points throw SecurityException.
 */
package com.braberia.speedkeyboard.clipboard

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import com.braberia.speedkeyboard.core.ClipboardImagePolicy
import com.braberia.speedkeyboard.settings.ClipboardHistory
import java.io.FileNotFoundException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ClipboardImageProvider : ContentProvider() {
    private val cleanup: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    override fun onCreate(): Boolean {
        // runCatching swallows failures, because an exception escaping a fixed-delay task would
        // cancel all of its later runs. The first run happens 60 seconds after creation.
        cleanup.scheduleWithFixedDelay({ runCatching { context?.let(::ClipboardHistory)?.reconcileImages() } }, 60, 60, TimeUnit.SECONDS)
        return true
    }

    override fun shutdown() {
        cleanup.shutdownNow()
        super.shutdown()
    }

    private fun id(uri: Uri): String {
        val authority = context?.packageName?.let { "$it.clipboard.images" }
            ?: throw FileNotFoundException("Image unavailable")
        // Requiring encodedPath to equal path rejects any percent-encoded path, along with any
        // query or fragment.
        if (uri.scheme != "content" || uri.authority != authority || uri.query != null || uri.fragment != null || uri.encodedPath != uri.path) {
            throw FileNotFoundException("Image unavailable")
        }
        // A null id from the policy becomes the same FileNotFoundException as the other
        // rejections.
        return ClipboardImagePolicy.imageId(uri.getPath().orEmpty())
            ?: throw FileNotFoundException("Image unavailable")
    }
    /**
     * Returns null when no image is stored for the id.
     */
    override fun getType(uri: Uri) =
        ClipboardHistory(context!!).image(id(uri))?.image?.mime

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Only the exact mode "r" is allowed, so "rw", "w" and similar modes are refused.
        if (mode != "r") throw SecurityException("Read only")
        return ClipboardHistory(context!!).openImage(id(uri))
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Filtering and sorting are not supported; only the projection may vary.
        if (selection != null || selectionArgs != null || sortOrder != null) throw SecurityException("Unsupported query")
        val image = ClipboardHistory(context!!).image(id(uri))?.image
            ?: throw FileNotFoundException("Image unavailable")
        // A null projection defaults to both openable columns.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        if (columns.any { it != OpenableColumns.DISPLAY_NAME && it != OpenableColumns.SIZE }) {
            throw SecurityException("Unsupported column")
        }
        // The display name follows the MIME type, and any type other than PNG or WebP gets a .jpg
        // name.
        val name = when (image.mime) {
            "image/png" -> "clipboard-image.png"
            "image/webp" -> "clipboard-image.webp"
            else -> "clipboard-image.jpg"
        }
        return MatrixCursor(columns).apply {
            // The row follows the projection's order; for example, projection [SIZE] yields one
            // row holding only image.bytes.
            addRow(columns.map { if (it == OpenableColumns.SIZE) image.bytes else name }.toTypedArray())
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("Read only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw SecurityException("Read only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw SecurityException("Read only")
    /**
     * Custom provider calls are refused outright.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = throw SecurityException("Unsupported operation")
}
