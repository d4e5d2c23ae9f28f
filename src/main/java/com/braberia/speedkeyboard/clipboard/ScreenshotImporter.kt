/*
 * Watches a user-granted document tree for new screenshot files while the keyboard is in use and
 * hands them to ClipboardImageCapture for import into clipboard history. Callers invoke update
 * repeatedly with a session identity. It resets state when permission, preferences, history
 * revision or session change, then queries the folder on a shared worker at most every two
 * seconds. Results come back on the main looper, where each file needs a ticket from the
 * ForegroundClipboardCapture gate before it is offered. An epoch counter, bumped by invalidate,
 * lets in-flight scans and captures notice that state changed; close stops listening and shuts
 * capture down.
 */
package com.braberia.speedkeyboard.clipboard

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.core.ForegroundClipboardCapture
import com.braberia.speedkeyboard.core.clipboard.ScreenshotCaptureTime
import com.braberia.speedkeyboard.core.clipboard.ScreenshotWindow
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ScreenshotFolder
import java.util.concurrent.Executors

class ScreenshotImporter(context: Context, private val changed: () -> Unit) {
    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val preferences = ScreenshotPreferences(context)
    private val gate = ForegroundClipboardCapture()
    /**
     * On success the ticket is acknowledged and changed is called; on failure the gate is told
     * through failed.
     */
    private val capture: ClipboardImageCapture = ClipboardImageCapture(context, { ticket, ok, _ ->
        if (ok) { gate.acknowledge(ticket); changed() } else gate.failed(ticket)
    }, true)
    /**
     * These start at -1 and null, and sessionIdentity is non-null, so the first update always
     * resets.
     */
    private var revision = -1L
    private var historyRevision = -1L
    private var identity: Any? = null
    /**
     * Volatile because isValid reads it on the worker thread.
     */
    @Volatile private var eligible = false
    private var tree: Uri? = null
    private var window: ScreenshotWindow? = null
    private var busy = false
    @Volatile private var closed = false
    @Volatile private var epoch = 0L
    private var disabled = false
    private var signal: CancellationSignal? = null
    /**
     * Increases once per scan so a timeout only acts on the scan that scheduled it.
     */
    private var generation = 0L
    private var lastScan = 0L

    /**
     * Writes to "status" are skipped because this class writes that key itself; reacting to them
     * would reset every scan. Invalidation happens at once on the calling thread, and the rest is
     * posted to main.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != "status") {
            invalidate()
            main.post { reset(); disabled = false }
        }
    }

    init {
        context.getSharedPreferences("screenshot_import", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefsListener)
    }

    fun configured() = preferences.enabled && preferences.tree != null

    fun update(allowed: Boolean, sessionIdentity: Any) {
        if (closed) return
        val currentRevision = preferences.revision
        val currentHistoryRevision = ClipboardHistory.revision()
        // The session is compared by reference, not equality.
        if (!allowed || !preferences.enabled || currentRevision != revision || currentHistoryRevision != historyRevision || identity !== sessionIdentity) {
            reset()
            revision = currentRevision
            historyRevision = currentHistoryRevision
            identity = sessionIdentity
        }
        // Once disabled, scanning stays off until a preference change clears the flag.
        if (!allowed || !preferences.enabled || disabled) return
        val currentTree = runCatching { preferences.tree?.let { Uri.parse(it) } }.getOrNull() ?: return
        if(!ScreenshotFolder.isAllowed(currentTree)||!ScreenshotFolder.hasReadGrant(context,currentTree)){reset();return}
        // The window is anchored at the time the importer first becomes eligible.
        if (!eligible) {
            preferences.status = null
            eligible = true
            tree = currentTree
            window = ScreenshotWindow(System.currentTimeMillis())
            gate.update(true,false,System.currentTimeMillis())
        }
        // Throttle: after a scan at t=10000, a call at 11500 returns and a call at 12000 proceeds.
        if (busy || System.currentTimeMillis() - lastScan < 2_000) return
        lastScan = System.currentTimeMillis()
        busy = true
        val captured = epoch
        val currentWindow = window!!
        val cancellation = CancellationSignal().also { signal = it }
        val token = ++generation
        // If this scan is still busy after 5 s, importing is disabled and marked unavailable. The
        // query is cancelled on a separate thread rather than on the main looper.
        val timeout = Runnable {
            if (busy && generation == token) {
                disabled = true; preferences.status = "unavailable"; reset()
                Thread { runCatching { cancellation.cancel() } }.start()
            }
        }
        main.postDelayed(timeout, 5_000)
        worker.execute {
            var files: List<ScreenshotWindow.File>? = null
            // This runs on main. If state is still valid but files is null, because the worker
            // returned early or threw, importing is disabled.
            val finish = Runnable {
                main.removeCallbacks(timeout)
                busy = false
                signal = null
                if (!isValid(captured, currentRevision, currentHistoryRevision)) return@Runnable
                val scanned = files ?: run { disabled = true;preferences.status = "unavailable";reset();return@Runnable }
                scanned.forEach {
                    val identity = "screenshot:${it.id}"
                    // A null ticket from the gate means this clip is skipped.
                    val ticket = gate.accept(ForegroundClipboardCapture.Clip(identity,it.modified),0,System.currentTimeMillis()) ?: return@forEach
                    val uri = DocumentsContract.buildDocumentUriUsingTree(currentTree, it.id)
                    // Both predicates re-check epoch and revisions. The second also requires an
                    // unlocked screen, a kept read grant and metadata still matching the scan.
                    capture.offer(ClipboardImageCapture.Request(uri,it.mime,ticket,{isValid(captured,currentRevision,currentHistoryRevision)&&gate.valid(ticket)}){isValid(captured,currentRevision,currentHistoryRevision)&&deviceAllowed()&&ScreenshotFolder.hasReadGrant(context,currentTree)&&verifySnapshot(uri,it)})
                }
            }
            try {
                if (!isValid(captured, currentRevision, currentHistoryRevision)||!deviceAllowed()||!ScreenshotFolder.hasReadGrant(context,currentTree)) return@execute
                val documents = DocumentsContract.buildChildDocumentsUriUsingTree(currentTree, DocumentsContract.getTreeDocumentId(currentTree))
                val rows = ArrayList<ScreenshotWindow.File>()
                // A null cursor throws. Each row missing size or modification time stores -1.
                // Capture time is parsed from the last id segment, or -1. Entries that are not
                // direct screenshot children get an empty mime. More than 2000 rows or a state
                // change aborts the scan.
                context.contentResolver.query(documents,arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE,DocumentsContract.Document.COLUMN_SIZE,DocumentsContract.Document.COLUMN_LAST_MODIFIED),null,null,null,cancellation)?.use { cursor ->
                    // Only direct screenshot children of the tree keep their mime type.
                    while(cursor.moveToNext()){ if(!isValid(captured,currentRevision,currentHistoryRevision)||rows.size>=2_000) throw IllegalStateException("Check failed."); val id=cursor.getString(0)?:throw IllegalStateException("Missing identity");val mime = if(directScreenshot(currentTree,id))cursor.getString(1)?:"" else ""; rows += ScreenshotWindow.File(id,mime,if(cursor.isNull(2))-1 else cursor.getLong(2),if(cursor.isNull(3))-1 else cursor.getLong(3),ScreenshotCaptureTime.parse(id.substringAfterLast('/'))?:-1) }
                } ?: throw IllegalStateException("Unavailable folder")
                // The window decides which scanned rows are returned for import.
                if(!isValid(captured,currentRevision,currentHistoryRevision)||!deviceAllowed()) throw IllegalStateException("Check failed."); files = currentWindow.scan(rows, System.currentTimeMillis())
            } catch (_:Exception) {
            } finally {
                // Posted from finally so busy is cleared even when the query throws.
                main.post(finish)
            }
        }
    }

    /**
     * True only while eligible, open and in the same epoch, with import enabled and both revisions
     * unchanged since the scan began.
     */
    private fun isValid(expectedEpoch:Long,currentRevision:Long,currentHistoryRevision:Long)=eligible&&!closed&&expectedEpoch==epoch&&preferences.enabled&&preferences.revision==currentRevision&&ClipboardHistory.revision()==currentHistoryRevision

    /**
     * Synchronized because the preference listener and main both call it.
     */
    @Synchronized private fun invalidate(){epoch++;eligible=false;gate.stop()}

    /**
     * Invalidation is immediate on any thread; clearing window and tree and cancelling capture
     * happen only on main.
     */
    fun reset() {
        invalidate()
        if (Looper.myLooper() != main.looper) {
            main.post { reset() }
            return
        }
        window = null
        tree = null
        capture.cancel()
    }

    /**
     * Example with root "r": "r/Screenshot_1.png" matches, "r/sub/Screenshot_1.png" fails on the
     * slash, and "r/screenshot.png" fails because a space, underscore or hyphen must follow.
     */
    private fun directScreenshot(tree:Uri,id:String):Boolean{
        val root=DocumentsContract.getTreeDocumentId(tree)+"/"
        if(!id.startsWith(root))return false
        val name=id.removePrefix(root)
        return!name.contains('/')&&name.length<=255&&Regex("(?i)screenshot[ _-].+\\.(png|jpg|jpeg|webp)").matches(name)
    }

    /**
     * Requires exactly one row whose id, mime, size and modification time equal the scanned entry;
     * a null cursor or any exception gives false.
     */
    private fun verifySnapshot(uri:Uri,entry:ScreenshotWindow.File):Boolean{
        return runCatching{context.contentResolver.query(uri,arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,DocumentsContract.Document.COLUMN_MIME_TYPE,DocumentsContract.Document.COLUMN_SIZE,DocumentsContract.Document.COLUMN_LAST_MODIFIED),null,null,null)?.use{c->c.moveToFirst()&&c.getString(0)==entry.id&&c.getString(1)==entry.mime&&!c.isNull(2)&&c.getLong(2)==entry.size&&!c.isNull(3)&&c.getLong(3)==entry.modified&&!c.moveToNext()} ?: false}.getOrDefault(false)
    }

    /**
     * Needs an interactive, unlocked screen and this service as the default input method; any
     * exception gives false.
     */
    private fun deviceAllowed():Boolean=runCatching{val power=context.getSystemService(PowerManager::class.java)!!;val keyguard=context.getSystemService(KeyguardManager::class.java)!!;val imeId=Settings.Secure.getString(context.contentResolver,Settings.Secure.DEFAULT_INPUT_METHOD);power.isInteractive&&!keyguard.isKeyguardLocked&&ComponentName.unflattenFromString(imeId.orEmpty())==ComponentName(context,SpeedInputMethodService::class.java)}.getOrDefault(false)

    /**
     * The listener is removed first, and closed is set before reset so isValid fails for anything
     * in flight.
     */
    fun close() {
        context.getSharedPreferences("screenshot_import", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener)
        closed = true
        reset()
        capture.close()
    }

    companion object {
        /**
         * One thread shared by every instance, so scans run one at a time.
         */
        private val worker = Executors.newSingleThreadExecutor()
    }
}
