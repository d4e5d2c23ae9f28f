/*
 * Tests three ways an image reaches the keyboard's clipboard history, under Robolectric with
 * native graphics: sharing it to ShareImageActivity, copying it while the input view is shown, and
 * a new file appearing in a chosen screenshots document tree. A fake content provider is
 * registered under a given authority and serves small one-color PNG files written to the cache
 * directory. Each test then polls the main looper with await until the history holds the expected
 * item. The checks read back the stored history and blob files, the 40-pixel width that png gives
 * every image, and the bytes the keyboard's own image provider streams out.
 */
package com.braberia.speedkeyboard.clipboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.security.PrivateContentCipher
import com.braberia.speedkeyboard.settings.ClipboardHistory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipboardImagesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Reads the same app storage that the code under test writes, so items() shows whatever the
     * share, capture or import stored.
     */
    private val history = ClipboardHistory(app)

    /** Another app's files: a shared image, or the documents of a screenshots folder. */
    private class Files : ContentProvider() {
        // modified is returned for every projected column other than document id, MIME type and
        // size.
        class Entry(val file: File, val mime: String, val modified: Long)
        // Keyed by the uri's last path segment. Insertion order is kept, so a children listing
        // returns rows in the order the test added them.
        val entries = LinkedHashMap<String, Entry>()
        override fun onCreate() = true
        // An unknown segment gives a null type instead of throwing.
        override fun getType(uri: Uri) = entries[uri.lastPathSegment]?.mime
        // The requested mode is ignored and the file is always opened read-only. getValue throws
        // NoSuchElementException for a segment that was never added.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(entries.getValue(uri.lastPathSegment!!).file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(projection).apply {
                // A uri whose last segment is "children" lists every entry, like a child-documents
                // query on a tree. Any other uri returns only the entry with exactly that id, so
                // an unknown id gives an empty cursor.
                entries.filterKeys { uri.lastPathSegment == "children" || it == uri.lastPathSegment }.forEach { (id, entry) ->
                    addRow(projection!!.map<String, Any> {
                        when (it) {
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID -> id
                            DocumentsContract.Document.COLUMN_MIME_TYPE -> entry.mime
                            DocumentsContract.Document.COLUMN_SIZE -> entry.file.length()
                            else -> entry.modified
                        }
                    }.toTypedArray())
                }
            }
        // Writes are no-ops: insert returns no uri, and delete and update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * attachInfo gives the provider its authority and marks it exported. registerProviderInternal
     * then routes app.contentResolver calls for that authority to this instance. Entries can still
     * be added after registration, because every call reads the map afresh.
     */
    private fun files(authority: String) = Files().also {
        it.attachInfo(app, ProviderInfo().apply { this.authority = authority; packageName = "com.example"; exported = true })
        ShadowContentResolver.registerProviderInternal(authority, it)
    }

    /**
     * Writes a 40 by 30 PNG filled with one color. The file is named after the color int, so two
     * calls with the same color overwrite the same file.
     */
    private fun png(color: Int) = File(app.cacheDir, "$color.png").apply {
        writeBytes(ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }

    /**
     * Polls up to 400 times: it idles the main looper, returns the first non-null value, and
     * otherwise sleeps 25 ms. That is about 10 s of sleeping before it fails with "timed out".
     * Callers use takeIf to turn a false condition into null.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * Searches depth-first for the first TextView whose text equals label exactly, and fails with
     * NullPointerException if there is none. It does not idle the looper after the click, so
     * callers await the result.
     */
    private fun click(root: View, label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == label -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(root)!!.performClick()
    }

    @Test
    fun sharedImageIsSavedEncryptedAndInsertedThroughTheProvider() {
        // The URI read grant and EXTRA_STREAM point the activity at this provider entry.
        files("com.example.gallery").entries["photo.png"] = Files.Entry(png(Color.RED), "image/png", 0)
        val shared = Uri.parse("content://com.example.gallery/photo.png")
        val share = Intent(Intent.ACTION_SEND).setClass(app, ShareImageActivity::class.java).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, shared).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // setup takes the activity through create, start and resume, so its views exist before the
        // click.
        val activity = Robolectric.buildActivity(ShareImageActivity::class.java, share).setup().get()
        click(activity.window.decorView, "Save image")
        assertEquals("Image saved to Speed Keyboard Clipboard.", await { ShadowToast.getTextOfLatestToast() })
        // single() also checks that exactly one history item was stored.
        val saved = history.items().single().image!!

        // Private files at rest: the history and the image are envelopes, not plain JSON or PNG.
        val blob = File(app.filesDir, "clipboard-images/blobs/${saved.blobId}").readBytes()
        assertTrue(PrivateContentCipher.isEncrypted(blob) && PrivateContentCipher.isEncrypted(File(app.filesDir, "speed-clips.json").readBytes()))

        // The keyboard inserts the saved image as content of the app's own read-only provider.
        val offered = mutableListOf<InputContentInfo>()
        // Built with a null target. commitContent only records each offered content and returns
        // the result of add.
        val connection = object : InputConnectionWrapper(null, false) {
            override fun commitContent(content: InputContentInfo, flags: Int, options: android.os.Bundle?) = offered.add(content)
        }
        // The authority is the app's package name plus ".clipboard.images", with the blob id as
        // the last segment.
        val uri = Uri.parse("content://${app.packageName}.clipboard.images/image/${saved.blobId}")
        assertEquals(ClipboardImageCommit.Result.OFFERED, ClipboardImageCommit.offer(connection, uri, saved.mime, arrayOf("image/*")) { true })
        assertEquals(ClipboardImageCommit.Result.UNSUPPORTED, ClipboardImageCommit.offer(connection, uri, saved.mime, arrayOf("image/gif")) { true })
        // Robolectric's pipes are files: wait for the provider's writer before reading.
        val pipe = app.contentResolver.openFileDescriptor(offered.single().contentUri, "r")!!
        // Polls until the pipe holds saved.bytes, the full size the provider writes.
        await { pipe.statSize.takeIf { it == saved.bytes } }
        val read = ParcelFileDescriptor.AutoCloseInputStream(pipe).use { it.readBytes() }
        // The first two bytes are the start of the PNG signature, so what is streamed is the plain
        // image and not the encrypted blob.
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), read.copyOf(2))
    }

    @Test
    fun imageCopiedWhileTheKeyboardIsShownIsCaptured() {
        files("com.example.photos").entries["copied.png"] = Files.Entry(png(Color.YELLOW), "image/png", 0)
        // The service is named as the default input method before it is created.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ComponentName(app, SpeedInputMethodService::class.java).flattenToString())
        // The service is only created; no input view is built here.
        val service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        try {
            // Bound to a field, with its view shown.
            fun set(name: String, value: Any) = InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
            set("mStartedInputConnection", InputConnectionWrapper(null, false))
            // These private framework fields are set by reflection, so the names must match the
            // InputMethodService of the platform Robolectric runs.
            listOf("mIsInputViewShown", "mDecorViewVisible", "mWindowVisible").forEach { set(it, true) }
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            clipboard.setPrimaryClip(ClipData("", arrayOf("image/png"), ClipData.Item(Uri.parse("content://com.example.photos/copied.png"))))
            // Robolectric stamps clips with its uptime clock; Android stamps them with the wall clock.
            ClipDescription::class.java.getMethod("setTimestamp", Long::class.java).invoke(clipboard.primaryClip!!.description, System.currentTimeMillis())
            service.updateClipboardCapture()
            // singleOrNull gives null while there are zero or several items, so the wait continues
            // until exactly one exists.
            assertEquals(40, await { history.items().singleOrNull() }.image!!.width)
        } finally {
            // Runs even when an assertion fails, so the service is torn down either way.
            service.onDestroy()
        }
    }

    @Test
    fun newScreenshotInTheChosenFolderIsImportedWhileTheKeyboardIsShown() {
        // The fake provider takes over this documents authority, so every tree and document query
        // in the test reaches it.
        val authority = "com.android.externalstorage.documents"
        val folder = files(authority)
        // The tree's document id is the folder. The read permission is taken on it, and the tree
        // is then saved as the chosen folder.
        val tree = DocumentsContract.buildTreeDocumentUri(authority, "primary:Pictures/Screenshots")
        app.contentResolver.takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ScreenshotPreferences(app).tree = tree.toString()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ComponentName(app, SpeedInputMethodService::class.java).flattenToString())
        fun screenshot(color: Int, at: Long) {
            // Locale.ROOT fixes the digits. The name carries the time to the millisecond, so
            // screenshots taken at different times get different keys.
            val name = "Screenshot_${SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.ROOT).format(Date(at))}.png"
            folder.entries["primary:Pictures/Screenshots/$name"] = Files.Entry(png(color), "image/png", at)
        }
        // This one-minute-old screenshot exists before the importer starts. The test expects the
        // history to end with one item, so it is not imported.
        screenshot(Color.BLUE, System.currentTimeMillis() - 60_000)
        var changed = false
        // The callback only sets changed, which is awaited after the import.
        val importer = ScreenshotImporter(app) { changed = true }
        // The same session object is passed to every update call.
        val session = Any()
        try {
            importer.update(true, session)
            // The 300 ms pause and the looper idle let the first scan see only the older file
            // before the new one appears.
            Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle()
            screenshot(Color.GREEN, System.currentTimeMillis())
            // Scans run every 2 s; a new screenshot is taken once it has stayed unchanged for 1.5 s.
            val imported = await { importer.update(true, session); history.items().singleOrNull() }
            await { changed.takeIf { it } }
            assertEquals(40, imported.image!!.width)
        } finally {
            // Stops the importer even if an assertion fails.
            importer.close()
        }
    }
}
