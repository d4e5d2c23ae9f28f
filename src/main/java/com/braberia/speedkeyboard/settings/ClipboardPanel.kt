/*
 * Shows the live clipboard text and the saved clip history as a keyboard panel, and lets the user
 * paste, insert images, pin, edit, delete or clear saved clips. refresh() reads history.items() on
 * a single worker thread and posts the result back to the main thread, where render() builds the
 * list and manage() builds a detail view for one clip. The shared generation counter stamps each
 * panel state, so any async result or row click from an older state is dropped or turned into a
 * refresh. busy serializes storage mutations and pastes. Thumbnails decode one at a time, driven
 * by layout and scroll events. dispose(), also run on detach, ends everything.
 */
package com.braberia.speedkeyboard.settings

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.i18n.InterfaceText
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * Constructor callbacks connect the panel to the keyboard. When clipboardTextStillCurrent is
 * given, it alone decides whether the system clipboard still holds a value.
 * insertSensitiveIntoOriginalField falls back to insertIntoOriginalField when null. onInsertImage
 * being null makes image insertion show a toast instead.
 */
internal class ClipboardPanel(
    context: Context,
    private val sessionIsEligible: () -> Boolean,
    private val insertIntoOriginalField: (String) -> Unit,
    private val close: () -> Unit,
    private val historyEnabled: Boolean = true,
    currentText: String? = null,
    currentSensitive: Boolean = false,
    private val canPersistHistory: () -> Boolean = { true },
    private val canOfferHistoryEnable: Boolean = false,
    private val enableHistory: () -> Unit = {},
    private val onHistoryCleared: () -> Unit = {},
    private val onInsertImage: ((SavedClip) -> Unit)? = null,
    private val clipboardTextStillCurrent: ((String, Boolean) -> Boolean)? = null,
    private val insertSensitiveIntoOriginalField: ((String) -> Unit)? = null,
) : LinearLayout(context) {
    // Every storage read, mutation and thumbnail decode runs here in submission order. After
    // dispose() shuts it down, new submissions throw RejectedExecutionException.
    private val executor = Executors.newSingleThreadExecutor()
    // All view changes from worker results are posted through this handler onto the main thread.
    private val main = Handler(Looper.getMainLooper())
    private val history = ClipboardHistory(context)
    // Uses the same bound as updateClipboardPreview: empty text or text over 100_000 characters
    // becomes null.
    private var clipboardText: String? = currentText?.takeIf { it.isNotEmpty() && it.length <= 100_000 }
    private var clipboardSensitive = currentSensitive
    // Closed and nulled in dispose() so history changes stop triggering refreshes.
    private var historyObserver: AutoCloseable? = null
    private val thumbnailRows = ArrayList<ThumbnailRow>()
    // bitmap is non-null only while a decoded thumbnail is shown in view. failed marks a row whose
    // decode produced null, so it is not retried until the rows are rebuilt.
    private data class ThumbnailRow(val clip: SavedClip, val view: ImageView, var bitmap: Bitmap? = null, var failed: Boolean = false)
    // A single Runnable instance, so removeCallbacks(expiryCheck) can cancel any pending expiry
    // check before a new one is posted.
    private val expiryCheck = Runnable { checkImageExpiry() }
    // True while one decode is queued or running; it keeps at most one decode in flight.
    private var thumbnailActive = false
    // Bumped by clearThumbnails(). A decode that finishes under an older value recycles its bitmap
    // instead of showing it.
    private var thumbnailGeneration = 0L
    // Earliest expiry time in milliseconds among the clips on screen; 0 means there is nothing to
    // watch.
    private var imageExpiryAt = 0L
    // Panel-state ticket. Every rebuild or mutation increments it, and async callbacks compare
    // their captured copy to it. @Volatile because the history observer callback also writes it.
    @Volatile private var generation = 0L
    // Set by scaffold(); text() and button() append to it, so scaffold() must run before them.
    private lateinit var body: LinearLayout
    private var busy = false
    // @Volatile because eligible() reads it on the worker thread.
    @Volatile private var disposed = false

    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(6), dp(8), dp(6))
        setBackgroundColor(Color.rgb(239, 244, 251))
        // A history change first invalidates in-flight loads and operations by bumping generation.
        // The reload itself runs on the main thread and is skipped once disposed.
        historyObserver = history.observeChanges {
            generation += 1L
            main.post { if (!disposed) { clearThumbnails(); refresh() } }
        }
        // Show the initial panel state right away.
        refresh()
    }

    /**
     * Updates the current clipboard preview. Empty text or text longer than 100000
     * characters is treated as null.
     */
    fun updateClipboardPreview(text: String?, sensitive: Boolean) {
        if (disposed) return
        val bounded = text?.takeIf { it.isNotEmpty() && it.length <= 100_000 }
        // An unchanged value and sensitivity returns early, so a repeated update does not rebuild
        // the panel and replace a detail view.
        if (clipboardText == bounded && clipboardSensitive == sensitive) return
        clipboardText = bounded
        clipboardSensitive = sensitive
        refresh()
    }

    // Returns true only if the clipboard still holds exactly `expected` with the same sensitivity.
    // The description's and the clip's sensitive extras must both equal `sensitive`. The clip must
    // have one item, a text/plain type, no URI or intent, and text of at most 100_000 characters
    // equal to expected. Example: a two-item clip fails. Any exception gives false through
    // runCatching. The inner `return` leaves the whole function, because runCatching is inline.
    private fun matchesSystemClipboard(expected: String, sensitive: Boolean): Boolean = runCatching {
        clipboardTextStillCurrent?.let { return it(expected, sensitive) }
        val manager = context.getSystemService(ClipboardManager::class.java) ?: return false
        val description = manager.primaryClipDescription ?: return false
        if ((description.extras?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, false) ?: false) != sensitive) return false
        val clip = manager.primaryClip ?: return false
        val marked = clip.description.extras?.getBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, false) ?: false
        clip.itemCount == 1 && clip.description.hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN) && marked == sensitive &&
            clip.getItemAt(0).let { it.uri == null && it.intent == null && it.text?.takeIf { t -> t.length <= 100_000 }?.toString() == expected }
    }.getOrDefault(false)

    // Used for text and image clips alike. history.retains decides, at time `now`, whether the
    // clip is still kept.
    private fun imageLive(clip: SavedClip, now: Long = System.currentTimeMillis()): Boolean = history.retains(clip, now)

    // Cancels any pending check first, so only one is ever queued. If images lost eligibility, the
    // whole panel is blanked. Otherwise an expired deadline triggers refresh(), whose render
    // filters the clip out. A future deadline re-posts in steps of at most 60 s. Example: 150 s
    // left gives checks after 60 s, 60 s, then 30 s.
    private fun checkImageExpiry() {
        main.removeCallbacks(expiryCheck)
        if (disposed || imageExpiryAt == 0L) return
        if (!imagesEligible()) {
            clearSensitive(); return
        }
        val remaining = imageExpiryAt - System.currentTimeMillis()
        if (remaining <= 0L) refresh() else main.postDelayed(expiryCheck, minOf(remaining, 60_000L))
    }
    // Gates thumbnail decoding, image rows and image insertion: the session must be eligible,
    // history on, and persistence allowed.
    private fun imagesEligible(): Boolean = eligible() && historyEnabled && canPersistHistory()

    // Also cancels the expiry timer, so whatever rebuilds the panel next must set imageExpiryAt
    // again. Views drop their bitmaps and the row list empties. The bumped thumbnailGeneration
    // makes any decode still running discard its result.
    private fun clearThumbnails() {
        thumbnailGeneration += 1L
        main.removeCallbacks(expiryCheck); imageExpiryAt = 0L
        thumbnailRows.forEach { row -> row.view.setImageDrawable(null); row.bitmap = null }
        thumbnailRows.clear()
    }

    // getLocalVisibleRect returns false when the view is fully clipped, for example scrolled out
    // of the ScrollView, so only on-screen rows count.
    private fun visible(row: ThumbnailRow): Boolean = isAttachedToWindow && row.view.getLocalVisibleRect(Rect())

    // Decodes thumbnails as a chain, one at a time. Each completion posts back and calls this
    // again, until no visible undecoded row is left or 16 bitmaps are held. onLayout and both
    // scroll listeners restart the chain. If images are not eligible, existing rows cause the
    // whole panel to blank; with no rows, it only resets thumbnail state.
    private fun scheduleThumbnails() {
        if (!imagesEligible()) {
            if (thumbnailRows.isNotEmpty()) clearSensitive() else clearThumbnails(); return
        }
        // Off-screen rows go back to the placeholder and release their bitmap, so the limit of 16
        // counts only what is near view.
        thumbnailRows.filter { !visible(it) }.forEach { row ->
            row.view.setImageResource(android.R.drawable.ic_menu_gallery); row.bitmap = null
        }
        // One decode at a time, and at most 16 decoded thumbnails held at once.
        if (thumbnailActive || thumbnailRows.count { it.bitmap != null } >= 16) return
        // Rows marked failed are skipped; rows not yet visible wait for a later layout or scroll.
        val row = thumbnailRows.firstOrNull { !it.failed && it.bitmap == null && visible(it) } ?: return
        // Two tickets are captured here. thumbnailGeneration catches panel rebuilds, and
        // ClipboardHistory.revision() catches storage-wide changes. If either moves, the result is
        // dropped.
        val ticket = thumbnailGeneration
        val clearRevision = ClipboardHistory.revision()
        thumbnailActive = true
        try {
            executor.execute {
                val bitmap = try {
                    // Eligibility and revision are re-checked on the worker before any bytes are
                    // read.
                    if (!imagesEligible() || clearRevision != ClipboardHistory.revision()) null else history.thumbnail(row.clip.id)?.takeIf {
                        // Data over 524_288 bytes is rejected before decoding.
                        if (it.size > 524_288 || !imagesEligible() ||
                            clearRevision != ClipboardHistory.revision()) return@takeIf false
                        // A bounds-only decode reads the dimensions without allocating pixels.
                        // Both sides must be 1..256, so 300×200 is rejected, and undecodable data,
                        // which leaves a non-positive width, is too.
                        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(it, 0, it.size, bounds)
                        bounds.outWidth in 1..256 && bounds.outHeight in 1..256 && imagesEligible()
                    }?.let {
                        // Full decode; a null result makes the row failed on the main thread.
                        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
                        BitmapFactory.decodeByteArray(it, 0, it.size, options)
                    }
                } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
                // thumbnailActive is cleared first, so the chained scheduleThumbnails() below can
                // start the next decode. A stale ticket, changed revision, lost eligibility or a
                // row scrolled away recycles the bitmap. A row that was scrolled away is not
                // marked failed and can be retried.
                main.post {
                    thumbnailActive = false
                    if (ticket != thumbnailGeneration || clearRevision != ClipboardHistory.revision() ||
                        !imagesEligible() || !visible(row)) {
                        bitmap?.recycle()
                    }
                    else { row.bitmap = bitmap; row.failed = bitmap == null; bitmap?.let(row.view::setImageBitmap) }
                    // Continues the one-at-a-time chain.
                    if (!disposed) scheduleThumbnails()
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor was shut down, so the flag is reset and a later call does not find a
            // decode stuck as active.
            thumbnailActive = false
        }
    }

    // The format comes from the MIME type: PNG, WebP, otherwise JPEG. Sizes of 1_048_576 bytes or
    // more show one decimal in MiB, for example 3_145_728 gives "3.0 MiB". Smaller sizes round up
    // to whole KiB, so 1500 bytes gives (1500+1023)/1024 = 2 KiB. Locale.ROOT keeps the decimal
    // point fixed. Pinned clips get a ★ prefix.
    private fun imageLabel(clip: SavedClip): String {
        val image = clip.image ?: return "Image"
        val format = when (image.mime) { "image/png" -> "PNG"; "image/webp" -> "WebP"; else -> "JPEG" }
        val size = if (image.bytes >= 1_048_576) "%.1f MiB".format(Locale.ROOT, image.bytes / 1_048_576.0)
            else "${(image.bytes + 1024 - 1) / 1024} KiB"
        return (if (clip.pinned) "★ " else "") + "$format image · ${image.width} × ${image.height} · $size"
    }

    // Three outcomes. Ineligible images blank the panel; an expired clip refreshes the list and
    // shows a toast; otherwise the clip goes to onInsertImage. invoke returns Unit, so the `?:`
    // toast appears only when the callback is null.
    private fun insertImage(clip: SavedClip) {
        if (!imagesEligible()) {
            clearSensitive(); return
        }
        if (!imageLive(clip)) { refresh(); Toast.makeText(context, "This saved image has expired.", Toast.LENGTH_SHORT).show(); return }
        onInsertImage?.invoke(clip) ?: Toast.makeText(context, "Image insertion is unavailable in this field.", Toast.LENGTH_SHORT).show()
    }

    // Adding 0.5 before truncating rounds to the nearest pixel. Example: 8 dp at density 2.625 is
    // 21.0 + 0.5, which gives 21.
    private fun dp(n: Int): Int = (n * resources.displayMetrics.density + 0.5f).toInt()

    // Rounded rectangle fill; `stroked` adds a 1 dp border in a fixed colour.
    private fun roundedShape(fill: Int, radiusDp: Int, stroked: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            if (stroked) setStroke(dp(1), -3746070)
        }

    // The mask has the same corner radius as the content, so the ripple stays inside the rounded
    // shape instead of filling a rectangle.
    private fun roundedRipple(fill: Int, radiusDp: Int, stroked: Boolean = false): RippleDrawable {
        val mask = roundedShape(-1, radiusDp)
        return RippleDrawable(ColorStateList.valueOf(0x221765D1), roundedShape(fill, radiusDp, stroked), mask)
    }

    // Flat, uniform button style. Buttons that need a filled background set it
    // after this call.
    private fun styleButton(button: Button) {
        button.isAllCaps = false
        button.textSize = 12f
        button.minimumHeight = dp(48)
        button.setTextColor(Color.rgb(18, 59, 111))
        button.minWidth = 0
        button.minimumWidth = 0
        button.setPadding(dp(10), dp(6), dp(10), dp(6))
        // Removing the animator, elevation, translation and tint stops the platform's default
        // raised look and tint from overriding the rounded ripple background set below.
        button.stateListAnimator = null
        button.elevation = 0f
        button.translationZ = 0f
        button.backgroundTintList = null
        button.includeFontPadding = false
        button.background = roundedRipple(-1, 12, stroked = true)
        // Clips the button's drawing to its rounded background outline.
        button.clipToOutline = true
    }

    // Every list, confirm or blank screen starts here. Calling clearThumbnails() first invalidates
    // pending decodes and the expiry timer. The header gets the title and a close button, plus a
    // settings button only when the title is exactly "Clipboard". A new body sits in a weighted
    // ScrollView that fills the remaining height, and scrolling re-runs thumbnail scheduling.
    private fun scaffold(title: String) {
        clearThumbnails(); removeAllViews()
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = title; textSize = 14f; setTypeface(typeface, Typeface.BOLD)
                setTextColor(Color.rgb(12, 49, 91)); setPadding(dp(6), dp(8), dp(6), dp(8))
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            if (title == "Clipboard") addView(ClipboardHeaderButton(context, true).apply {
                styleButton(this)
                contentDescription = "Clipboard settings"
                tooltipText = "Clipboard settings"
                // Eligibility is re-checked at click time; an ineligible session gets the blank
                // panel instead of settings.
                setOnClickListener { if (eligible()) openSettings() else clearSensitive() }
            }, LayoutParams(dp(48), dp(48)).apply { marginEnd = dp(8) })
            addView(ClipboardHeaderButton(context, false).apply { styleButton(this); contentDescription = "Close clipboard"; tooltipText = "Close clipboard"; setOnClickListener { close() } }, LayoutParams(dp(48), dp(48)))
        })
        body = LinearLayout(context).apply { orientation = VERTICAL }
        addView(ScrollView(context).apply {
            addView(body)
            setOnScrollChangeListener { _, _, _, _, _ -> scheduleThumbnails() }
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    }

    private fun openSettings() {
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
        // context. The extra asks settings to open its clipboard section, and the panel closes
        // afterwards.
        context.startActivity(Intent(context, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("open_section", "clipboard"))
        close()
    }
    // White rounded card with border; clipToOutline keeps children inside the rounded corners.
    private fun card(view: View) { view.background = roundedShape(-1, 14, stroked = true); view.clipToOutline = true }
    private fun clearButtonSurface(view: Button) {
        // A transparent RippleDrawable with a white mask supplies bounded feedback
        // without creating a separate rectangular Button face.
        view.background = roundedRipple(0, 12)
    }
    private fun badge(parent: LinearLayout, value: String) = parent.addView(TextView(context).apply {
        text = value; textSize = 9.5f; setTypeface(typeface, Typeface.BOLD); setTextColor(-10979945)
        setPadding(dp(10), dp(6), dp(4), 0)
    })
    // The English text itself is passed as the lookup key.
    private fun tr(key: String) = InterfaceText.text(context, key)
    // disposed is checked first, so after dispose() every check fails without calling
    // sessionIsEligible.
    private fun eligible(): Boolean = !disposed && sessionIsEligible()

    // Idempotent. disposed is set first, so worker tasks and queued posts see it. Closing the
    // observer stops new refresh posts. The generation bump makes results already posted stale.
    // shutdownNow stops queued worker tasks, and reattaching does not restart the panel.
    fun dispose() {
        if (disposed) return
        disposed = true
        historyObserver?.close(); historyObserver = null
        generation += 1L
        clearThumbnails(); removeAllViews(); executor.shutdownNow()
    }

    // Each layout pass may change which thumbnails are visible, so decoding is retried here.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        scheduleThumbnails()
    }

    override fun onDetachedFromWindow() {
        dispose()
        super.onDetachedFromWindow()
    }

    // Full-width action button appended to body, so scaffold() must have run first.
    private fun button(text: String, action: () -> Unit) = Button(context).apply {
        this.text = text; styleButton(this); layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4); bottomMargin = dp(4) }
        // Eligibility is re-checked at click time; otherwise the blank panel is shown.
        setOnClickListener { if (eligible()) action() else clearSensitive() }; body.addView(this)
    }

    private fun text(value: String) = TextView(context).apply {
        text = value; textSize = 11f; setTextColor(Color.rgb(57, 76, 101))
        setLineSpacing(dp(2).toFloat(), 1f); setPadding(dp(6), dp(6), dp(6), dp(6)); body.addView(this)
    }

    // Replaces the panel with a header and a single notice. The generation bump makes every
    // pending load, operation and paste result discard itself. Does nothing once disposed.
    private fun clearSensitive() {
        if (disposed) return
        generation += 1L
        scaffold("Clipboard")
        text("Clipboard unavailable in this session")
    }

    // Runs a storage mutation on the worker. While busy, repeat taps are ignored, and
    // the ticket keeps a stale operation from repainting a newer panel state.
    private fun runOperation(operation: () -> Unit) {
        // Ineligibility or no persistence blanks the panel; a second tap while an operation runs
        // is ignored.
        if (!eligible() || !canPersistHistory()) { clearSensitive(); return }
        if (busy) return
        busy = true
        // The new ticket also invalidates the render on screen, so row taps made during the
        // operation fall back to refresh().
        generation += 1L; val ticket = generation
        executor.execute {
            try {
                // Re-check eligibility on the worker before touching storage.
                if (!eligible() || !canPersistHistory()) { main.post { busy = false; if (!disposed) clearSensitive() }; return@execute }
                operation()
                main.post {
                    busy = false
                    // The list is redrawn only if nothing newer happened. If the history observer
                    // already bumped generation for this change, its own post does the refresh.
                    if (eligible()) { if (ticket == generation) refresh() }
                    else if (!disposed) clearSensitive()
                }
            } catch (_: OutOfMemoryError) { main.post { busy = false; if (eligible()) clearSensitive() } }
            catch (_: Exception) { main.post {
                busy = false
                if (ticket == generation && eligible()) {
                    scaffold("Clipboard")
                    text("Saved clipboard could not be read or changed. Existing data has not been replaced.")
                }
            } }
        }
    }

    // Ineligible sessions get the blank panel. With history on, a new ticket is taken, a loading
    // placeholder shown, and items read on the worker. The result is rendered only if no newer
    // state replaced it.
    fun refresh() {
        if (!eligible()) { clearSensitive(); return }
        if (!historyEnabled) {
            // With history off only the live clipboard row is shown; storage is not read.
            render(emptyList())
            return
        }
        generation += 1L; val ticket = generation
        scaffold("Clipboard"); text("Loading saved clips…")
        executor.execute {
            try {
                if (!eligible()) return@execute
                val clips = history.items()
                main.post {
                    if (ticket != generation || disposed) return@post
                    if (!eligible()) {
                        clearSensitive()
                        return@post
                    }
                    render(clips)
                }
            } catch (_: OutOfMemoryError) { main.post { if (eligible()) clearSensitive() } }
            catch (_: Exception) { main.post { if (ticket != generation || !eligible()) return@post
                scaffold("Clipboard")
                text(tr("Clipboard protection could not be confirmed. History is blocked. Retry or clear saved history in Clipboard settings."))
            } }
        }
    }

    // Builds the main list from a loaded clip list; with history off it is called with an empty
    // list.
    private fun render(sourceClips: List<SavedClip>) {
        // Row clicks act only while this render is still the current panel state.
        val renderTicket = generation
        fun rowEligible() = eligible() && renderTicket == generation
        // The clipboard fields are snapshotted, so click handlers can tell whether the live
        // preview changed since this render.
        val renderClipboardText = clipboardText
        val renderClipboardSensitive = clipboardSensitive
        // A sensitive flag with no usable text hides every saved clip and shows a notice instead.
        val systemClipboardUnknown = renderClipboardSensitive && renderClipboardText == null
        // Ordinary text clips are always kept. Image and sensitive clips stay only while
        // history.retains them, because `&&` binds tighter than `||`.
        val clips = (if (systemClipboardUnknown) emptyList() else sourceClips).filter { it.image == null && !it.sensitive || imageLive(it) }.map {
            // When the system clipboard is sensitive and a saved text equals it, the row is shown
            // as sensitive and unpinned.
            if (renderClipboardSensitive && renderClipboardText != null && it.image == null && it.text == renderClipboardText)
                // The system's sensitive mark overrides the saved copy.
                it.copy(pinned = false, sensitive = true)
            else it
        }.sortedBy {
            // The current clipboard copy comes first.
            if (renderClipboardText != null && it.image == null && it.text == renderClipboardText &&
                it.sensitive == renderClipboardSensitive) 0 else 1
        }
        // Clipboard text with no equal saved text clip gets its own "Not saved" card; if a saved
        // copy exists, it appears once as a row.
        val unsavedLatest = renderClipboardText?.takeIf { clips.none { saved -> saved.image == null && saved.text == it } }
        scaffold("Clipboard")
        if (historyEnabled) {
            // The count is taken after filtering, so expired entries are not included.
            text("${clips.size} saved · ${history.capacity()} maximum").apply { textSize = 10.5f }
            text(tr("History includes permitted copies while the keyboard is hidden. Turn it off in Clipboard settings."))
        }
        if (!historyEnabled && canOfferHistoryEnable) {
            // Shows a one-time notice with two choices, either of which sets the preference flag.
            // After that only a plain enable button appears.
            val prefs = context.getSharedPreferences("clipboard-notices", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("default-on-018-seen", false)) {
                text("History is off. Your choice was kept.")
                button("Enable saved history") {
                    prefs.edit().putBoolean("default-on-018-seen", true).apply(); enableHistory()
                }
                button("Keep history off") {
                    prefs.edit().putBoolean("default-on-018-seen", true).apply(); refresh()
                }
            } else button("Enable saved history") { enableHistory() }
        }
        if (!historyEnabled) text("History is off here. Copied text can still be pasted without saving.")
        // The metadata warning appears only when image rows will actually be drawn.
        if (clips.any { it.image != null } && imagesEligible())
            text("Images paste originals, including metadata.")
        // Saved rows go into this container, so they stay above the notices and the toolbar
        // appended to body later.
        val list = LinearLayout(context).apply { orientation = VERTICAL }
        body.addView(list)
        if (systemClipboardUnknown) text("Sensitive clipboard changed. Reopen Clipboard to review it.")
        else if (clips.isEmpty() && unsavedLatest == null) text(
            if (historyEnabled) tr("No saved clips. Retention is adjustable in Settings > Clipboard. Pin a clip to keep it.")
            else "Nothing copied yet."
        )
        // Card for clipboard text that is not saved. Sensitive text shows fixed dots and a generic
        // description; otherwise the first 240 characters are shown.
        unsavedLatest?.let { latest ->
            list.addView(LinearLayout(context).apply {
                orientation = VERTICAL; card(this); layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4); bottomMargin = dp(4) }
                addView(Button(context).apply {
                    styleButton(this); clearButtonSurface(this); text = if (renderClipboardSensitive) "••••••••" else latest.take(240)
                    maxLines = 2; ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.START or Gravity.CENTER_VERTICAL; minimumHeight = dp(52)
                    contentDescription = if (renderClipboardSensitive) tr("Paste sensitive clipboard text") else "Paste clipboard text: ${latest.take(240)}"
                    setOnClickListener {
                        // Paste only while the panel and the system clipboard still hold
                        // the rendered value with the same sensitivity.
                        if (!eligible()) clearSensitive() else if (
                            clipboardText != latest || clipboardSensitive != renderClipboardSensitive
                        ) refresh() else if (matchesSystemClipboard(latest, renderClipboardSensitive)) {
                            (if (renderClipboardSensitive) (insertSensitiveIntoOriginalField ?: insertIntoOriginalField) else insertIntoOriginalField)(latest); close()
                        } else {
                            // Clearing the preview redraws the panel without this card, because
                            // the state differs and refresh() runs.
                            updateClipboardPreview(null, false)
                            Toast.makeText(
                                context,
                                "Clipboard changed or is unavailable. Reopen Clipboard before pasting.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(TextView(context).apply { text = if (renderClipboardSensitive) "Hidden preview · not saved" else "Not saved"; textSize = 10.5f; setTextColor(Color.rgb(99, 117, 141)); setPadding(dp(10), 0, dp(10), dp(8)) })
            })
        }
        // Image rows are skipped entirely when images are not eligible.
        clips.forEach { clip ->
            if (clip.image != null && !imagesEligible()) return@forEach
            val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; card(this); setPadding(dp(4), dp(2), dp(4), dp(2))
                layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4); bottomMargin = dp(4) }
                list.addView(this)
            }
            // The thumbnail starts as a placeholder and is registered in thumbnailRows. The decode
            // happens later through scheduleThumbnails() once layout shows it.
            clip.image?.let {
                val thumb = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE; setImageResource(android.R.drawable.ic_menu_gallery)
                    setBackgroundColor(0xffe5eefb.toInt()); contentDescription = "Insert ${imageLabel(clip)}"
                    setOnClickListener {
                        // Current render: insert. Stale render but eligible session: redraw.
                        // Otherwise: blank panel.
                        if (rowEligible()) insertImage(clip) else if (eligible()) refresh() else clearSensitive()
                    }
                    isFocusable = true
                }
                row.addView(thumb, LayoutParams(dp(58), dp(58)).apply { gravity = Gravity.CENTER_VERTICAL; rightMargin = dp(6) })
                thumbnailRows.add(ThumbnailRow(clip, thumb))
            }
            val content = LinearLayout(context).apply { orientation = VERTICAL; row.addView(this, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
            // LATEST applies only to a non-sensitive clipboard text. A sensitive match was already
            // turned into an unpinned sensitive row above, so it gets no badge.
            val liveLatest = !renderClipboardSensitive && renderClipboardText != null && clip.image == null && clip.text == renderClipboardText
            if (clip.pinned || liveLatest) badge(
                content,
                if (clip.pinned && liveLatest) "LATEST · PINNED" else if (clip.pinned) "PINNED" else "LATEST"
            )
            content.addView(Button(context).apply {
                styleButton(this); clearButtonSurface(this); text = when {
                    // The ★ prefix is removed here because the PINNED badge already shows that
                    // state.
                    clip.image != null -> "Copied image\n${imageLabel(clip).removePrefix("★ ")}"
                    clip.sensitive -> "••••••••"
                    else -> clip.text.take(240)
                }
                isAllCaps = false; maxLines = if (clip.image != null) 3 else 2
                ellipsize = TextUtils.TruncateAt.END; gravity = Gravity.START or Gravity.CENTER_VERTICAL; minimumHeight = dp(52)
                // Sensitive rows never put their text in the description.
                contentDescription = when {
                    clip.image != null -> "Insert ${imageLabel(clip)}"
                    clip.sensitive -> tr("Paste sensitive saved clip")
                    else -> "Paste saved clip: ${clip.text.take(240)}"
                }
                // A stale render refreshes or blanks. Otherwise dispatch by kind: image insert,
                // sensitive paste, or ordinary paste.
                setOnClickListener {
                    if (!rowEligible()) if (eligible()) refresh() else clearSensitive()
                    else if (clip.image != null) insertImage(clip)
                    else if (clip.sensitive) pasteSensitive(clip) else pasteOrdinary(clip)
                }
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            row.addView(Button(context).apply {
                text = "⋯"; styleButton(this); clearButtonSurface(this); textSize = 20f; tooltipText = "Manage clip"
                contentDescription = if (clip.image != null) "Manage saved image: pin or delete" else if (clip.sensitive) tr("Manage sensitive saved clip: delete") else "Manage saved clip: pin, edit or delete"
                setOnClickListener {
                    // The manage button uses the same staleness check as the row before opening
                    // the detail view.
                    if (!rowEligible()) if (eligible()) refresh() else clearSensitive() else manage(clip)
                }
            }, LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(4) })
        }
        // The earliest expiry across shown clips; clips for which expiresAt returns null are
        // ignored. Posting lets the first check run after this render finishes, and
        // checkImageExpiry reschedules itself from there.
        imageExpiryAt = clips.mapNotNull { history.expiresAt(it) }.minOrNull() ?: 0L
        if (imageExpiryAt > 0L) main.post(expiryCheck)
        // Bottom toolbar. With history on, Help takes weight 0.28 and Clear saved… 0.72. With
        // history off, Help alone takes weight 1.
        body.addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            gravity = Gravity.TOP
            fun tool(label: String, action: () -> Unit) {
                addView(Button(context).apply {
                    text = label
                    styleButton(this)
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setLines(2)
                    gravity = Gravity.CENTER
                    setOnClickListener {
                        if (eligible()) action() else clearSensitive()
                    }
                }, LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    when {
                        // Help takes the narrower cell when Clear saved is shown beside it.
                        label == "Help" && historyEnabled -> 0.28f
                        historyEnabled -> 0.72f
                        else -> 1f
                    },
                ).apply {
                    topMargin = dp(10)
                    if (label == "Help" && historyEnabled) marginEnd = dp(8)
                })
            }
            tool("Help") { showHelp() }
            if (historyEnabled) {
                tool("Clear saved…") {
                    // The confirmation replaces the list. Deleting goes through runOperation, and
                    // onHistoryCleared is posted to the main thread only if the session is still
                    // eligible after the clear.
                    scaffold("Clear saved history")
                    text("Delete all saved text and images? Android's current clipboard and copies already received by other apps are not changed.")
                    button("Delete saved clips") { runOperation { history.clear(); main.post { if (eligible()) onHistoryCleared() } } }
                    button("Cancel") { refresh() }
                }
            }
        })
    }

    // Static help screen; only the retention label is read from history.
    private fun showHelp() {
        if (!eligible()) { clearSensitive(); return }
        scaffold("Clipboard help")
        text("Open: 123 ↓ then back ↑. Tap a saved clip to paste; Manage offers pin, edit and delete.")
        text(tr("With history on, Speed saves permitted text copies from other apps while it is your default keyboard, including when hidden. Capture pauses when locked, in Private Mode or in a known password or no-learning field. Android may stop the service or deny events; overwritten past copies cannot be recovered."))
        // The retention setting's label is itself a translation key.
        text("${tr("Ordinary unpinned retention")}: ${tr(history.retention().label)}")
        text(tr("Pinned ordinary clips stay until removed. Capacity and image storage limits still apply, even with no expiry. Clear saved clips does not clear Android’s current clipboard."))
        text(tr("Source-marked sensitive text appears as fixed dots, is encrypted locally and can be pasted only by tapping it. Sensitive text expires after one hour and is excluded from backups. Other apps do not reliably mark every private copy; Speed does not guess which unmarked text is sensitive."))
        text("The latest copied text appears once in the same list. A row marked Not saved is available to paste but is not retained; clearing saved history does not re-save an old clipboard item. If nothing appears, copy text and return to an eligible field. Taking a screenshot may only save it to Photos; use Copy image if it is not on Android’s clipboard. Images accept static PNG/JPEG/WebP only (up to 8 MiB and 24 million pixels). Thumbnails are previews; insertion shares the original image, which may include location or camera metadata. Only compatible apps accept images. A handoff is not proof that the recipient displayed, uploaded or delivered it; images have no text Undo.")
        button("Back to clips") { refresh() }
    }

    // Re-read the exact entry on the worker right before inserting it.
    private fun pasteOrdinary(clip: SavedClip) {
        // Busy or ineligible taps are ignored silently. The ticket is captured without
        // incrementing, so any rebuild or history change during the read cancels the paste.
        if (busy || !eligible()) return
        busy = true; val ticket = generation
        executor.execute {
            // The entry is re-read and must match the same id, be non-sensitive and have identical
            // text. A read failure becomes null, which leads to refresh() instead of pasting.
            val verified = runCatching { history.items().firstOrNull { it.id == clip.id && !it.sensitive && it.text == clip.text } }.getOrNull()
            main.post {
                busy = false
                if (ticket != generation || !eligible()) return@post
                if (verified != null) { insertIntoOriginalField(verified.text); close() } else refresh()
            }
        }
    }

    // Like pasteOrdinary, but the clip must also be retained both before the read and after it.
    private fun pasteSensitive(clip: SavedClip) {
        if (busy || !eligible() || !imageLive(clip)) return
        busy = true; val ticket = generation
        executor.execute {
            val verified = runCatching { history.items().firstOrNull { it.id == clip.id && it.sensitive && it.text == clip.text } }.getOrNull()
            main.post {
                busy = false
                if (ticket != generation || !eligible()) return@post
                // Uses the sensitive insert callback when it is provided, otherwise the ordinary
                // one.
                if (verified != null && imageLive(verified)) {
                    (insertSensitiveIntoOriginalField ?: insertIntoOriginalField)(verified.text); close()
                } else refresh()
            }
        }
    }

    // Builds the detail view for one clip. Ineligible sessions or images blank the panel, and an
    // expired clip goes back to the list.
    private fun manage(clip: SavedClip) {
        if (!eligible()) {
            clearSensitive()
            return
        }
        if (clip.image != null && !imagesEligible()) {
            clearSensitive()
            return
        }
        if (!imageLive(clip)) { refresh(); return }
        // Views are cleared directly instead of through scaffold(), because the detail view builds
        // its own header.
        clearThumbnails()
        removeAllViews()
        // The current generation is captured, not incremented. Any later rebuild, mutation or
        // history change makes this view's actions fall back to refresh.
        val detailGeneration = generation

        // Actions run only while this detail view is still the current panel state.
        fun isCurrent(): Boolean =
            eligible() && generation == detailGeneration && imageLive(clip) && (clip.image == null || imagesEligible())
        fun act(action: () -> Unit) {
            if (isCurrent()) action() else if (eligible()) refresh() else clearSensitive()
        }

        fun previewText(preview: LinearLayout, value: String, size: Float = 13f) {
            preview.addView(TextView(context).apply {
                text = value
                textSize = size
                setTextColor(0xff123b6f.toInt())
                setPadding(0, 0, 0, dp(6))
            })
        }
        // The label and description pass through tr(), and the click is routed through act(), so
        // every control shares the currency check.
        fun control(label: String, description: String = label, action: () -> Unit) = Button(context).apply {
            styleButton(this)
            text = tr(label)
            contentDescription = tr(description)
            setTypeface(typeface, Typeface.BOLD)
            setOnClickListener { act(action) }
        }
        // Equal-width tile with an icon above its label; Delete uses a distinct colour for both
        // text and icon.
        fun tile(actions: LinearLayout, label: String, action: () -> Unit) =
            actions.addView(control(label, action = action).apply {
                val destructive = label == "Delete"
                if (destructive) setTextColor(-4904119)
                val glyph = ClipboardDetailIcon(label, if (destructive) -4904119 else 0xff123b6f.toInt())
                glyph.setBounds(0, 0, dp(20), dp(20))
                setCompoundDrawables(null, glyph, null, null)
                compoundDrawablePadding = dp(4)
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(3); marginEnd = dp(3)
            })

        // The tags on these containers name each part of the detail view.
        val header = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            tag = "clipboard-detail-header"
        }
        ImageView(context).apply {
            // Decorative icon, hidden from accessibility.
            setImageDrawable(ClipboardDetailIcon("Paste", 0xff123b6f.toInt()))
            setPadding(dp(7), dp(7), dp(7), dp(7))
            setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO)
            background = roundedShape(-1905415, 10)
            header.addView(this, LayoutParams(dp(36), dp(36)))
        }
        header.addView(TextView(context).apply {
            text = tr(if (clip.image != null) "Saved image" else "Saved clip")
            textSize = 17f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xff123b6f.toInt())
            setPadding(dp(10), 0, 0, 0)
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(ClipboardHeaderButton(context, false).apply {
            styleButton(this)
            clearButtonSurface(this)
            contentDescription = tr("Close clipboard")
            setOnClickListener { close() }
        }, LayoutParams(dp(48), dp(48)))

        // The preview has its own scroller so long text stays reachable.
        val preview = LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            tag = "clipboard-detail-preview"
        }
        // Image preview: the thumbnail is registered in thumbnailRows so the decode chain fills
        // it, and the preview scroller triggers it on scroll. Text clips show up to 100_000
        // characters, or dots when sensitive.
        clip.image?.let { image ->
            val thumb = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setImageResource(android.R.drawable.ic_menu_gallery)
                contentDescription = tr("Saved image preview")
            }
            preview.addView(thumb, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(80)))
            thumbnailRows.add(ThumbnailRow(clip, thumb))
            previewText(preview, imageLabel(clip))
            previewText(preview, tr("Inserts the original image, including any location/camera metadata, into compatible apps only."), 11f)
        } ?: run {
            previewText(preview, if (clip.sensitive) "••••••••" else clip.text.take(100_000), 15f)
            previewText(preview, tr(if (clip.sensitive) "Sensitive text clip" else "Text clip"), 11f)
            if (clip.sensitive) previewText(preview, tr("Sensitive text is encrypted on this device, expires after one hour and is excluded from backups. It cannot be pinned or edited."), 11f)
        }
        val previewScroller = ScrollView(context).apply {
            tag = "clipboard-detail-preview-scroll"
            card(this)
            addView(preview)
            setOnScrollChangeListener { _, _, _, _, _ -> scheduleThumbnails() }
        }

        val footer = LinearLayout(context).apply {
            orientation = VERTICAL
            tag = "clipboard-detail-actions"
        }
        // The main action mirrors the list row: insert an image, paste sensitive text, or paste
        // ordinary text.
        footer.addView(
            control(
                if (clip.image != null) "Insert image"
                else "Paste",
                when {
                    clip.sensitive -> "Paste sensitive saved clip"
                    clip.image != null -> "Insert image"
                    else -> "Paste"
                },
            ) {
                if (clip.image != null) insertImage(clip)
                else if (clip.sensitive) pasteSensitive(clip)
                else pasteOrdinary(clip)
            }.apply {
                tag = "clipboard-detail-paste"
                textSize = 16f
                setTextColor(-1)
                background = roundedRipple(-14587432, 12)
            },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8); bottomMargin = dp(6)
            },
        )
        val actions = LinearLayout(context).apply { gravity = Gravity.TOP }
        // Pin or unpin is offered only for non-sensitive clips, and Edit only for non-sensitive
        // text. Delete is always offered. Storage changes go through runOperation, which redraws
        // the list afterwards.
        if (!clip.sensitive) tile(actions, if (clip.pinned) "Unpin" else "Pin") {
            runOperation { history.pin(clip.id, !clip.pinned) }
        }
        if (!clip.sensitive && clip.image == null) tile(actions, "Edit") { edit(clip) }
        tile(actions, "Delete") { runOperation { history.delete(clip.id) } }
        footer.addView(actions, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        footer.addView(control("Back to clipboard") { refresh() }.apply {
            clearButtonSurface(this)
            setTypeface(typeface, Typeface.NORMAL)
            setTextColor(-10979945)
        }, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(4) })

        // The header, preview scroller and footer are handed to ClipboardDetailContent. The
        // wrapper takes the remaining height through weight 1.
        val detail = ClipboardDetailContent(context, header, previewScroller, footer)
        addView(object : FrameLayout(context) {
            init { addView(detail) }
        }, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f,
        ))
        // Clips with an expiry arm the timer, so the detail view goes back to the list once the
        // clip lapses.
        history.expiresAt(clip)?.let { imageExpiryAt = it; main.post(expiryCheck) }
    }

    // Editing is handed off to SettingsActivity.
    private fun edit(clip: SavedClip) {
        // Images and sensitive clips cannot be edited; that case and ineligible sessions blank the
        // panel.
        if (!eligible() || clip.image != null || clip.sensitive) { clearSensitive(); return }
        // The clip id goes to settings as an extra, and the panel closes afterwards.
        context.startActivity(Intent(context, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("edit_clip_id", clip.id))
        close()
    }
}
