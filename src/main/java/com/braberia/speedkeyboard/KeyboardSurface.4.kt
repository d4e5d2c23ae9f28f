package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.PopupMenu
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.DisplayActionCache
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.KeyboardGeometry
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.ReleaseQueue
import com.braberia.speedkeyboard.core.ResizeSession
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.SelectionScrubHost
import com.braberia.speedkeyboard.core.SelectionScrubSummary
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.OrientationGeometry
import com.braberia.speedkeyboard.core.config.Profile
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlin.math.max
import kotlin.math.min

class KeyboardSurface(context: Context, private var settings: AppSettings) : View(context) {
    private var activePopup: PopupMenu? = null
    @Volatile private var assetGeneration = 0L
    private var backgroundBitmap: Bitmap? = null
    private var bottomInset = 0
    var commitGeneration = 0L
    private var numeric = false
    var onSettingsChanged: ((AppSettings) -> Unit)? = null
    private var phraseEditorTimer: Runnable? = null
    internal var phraseGesture: QuickPhraseGesture? = null
    internal var phrasePointer: Int? = null
    private var resizeFrameQueued = false
    private var resizePointer: Int? = null
    private var resizePreview: OrientationGeometry? = null
    private var resizeSession: ResizeSession? = null
    private var safeDeleteHost: SafeDeleteHost? = null
    internal var safeDeletePointer: Int? = null
    internal var safeDeleteSummary: SafeDeleteSummary? = null
    private var scrubPointer: Int? = null
    private var scrubSummary: SelectionScrubSummary? = null
    private var scrubVerticalIntent = false
    private var selectionScrubHost: SelectionScrubHost? = null
    private var locale = Locale.forLanguageTag(profile.layoutTag)
    private val scrubConsumed = mutableSetOf<Int>()
    internal val safeDeleteConsumed = mutableSetOf<Int>()
    private val deleteCircleIntent = mutableSetOf<Int>()
    private val deleteCircleBlocked = mutableSetOf<Int>()
    private val resizeFrame = Runnable { resizeFrameQueued = false; requestLayout() }
    private val menuScreenStarts = mutableMapOf<Int, Float>()
    val displayActions: DisplayActionCache = DisplayActionCache()
    private val bounds = linkedMapOf<Int, RectF>()
    private val gridNumeric = mutableMapOf<Int, Boolean>()
    val traces = mutableMapOf<Int, GestureTrace>()
    private val copyIntentBlocked = mutableSetOf<Int>()
    val lastPoints = mutableMapOf<Int, Point>()
    val repeats = mutableSetOf<Int>()
    val repeatActions = mutableMapOf<Int, Action>()
    val stationaryDeleteRepeats = mutableSetOf<Int>()
    val timers = mutableMapOf<Int, Runnable>()
    private val handler = Handler(Looper.getMainLooper())
    val density = context.resources.displayMetrics.density

    private val releaseQueue = ReleaseQueue<Pair<Long, () -> Unit>>()
    private val flushReleases = Runnable {
        releaseQueue.drainAvailable(commitGeneration).forEach { (_, render) -> render() }
        // While releases are still pending, layout is requested again so the remaining ones get
        // flushed. Otherwise a redraw is enough.
        if (releaseQueue.nextDue() != null) requestLayout() else invalidate()
    }

    private var preview = ""
    private var keyboardTypeface: Typeface = Typeface.DEFAULT
    private var feedbackAllowed = true
    private var assetWorker: ThreadPoolExecutor = newAssetWorker()
    private var loadedImageName = ""

    private fun loadAssetsInBackground(
        generation: Long, font: String?, app: Context, needsImage: Boolean,
        name: String, needsSound: Boolean,
    ) {
        // Each generation check drops work that a newer load or a detach has made stale, so a
        // superseded request stops before its next costly step.
        if (generation != assetGeneration) return
        val face = font?.let { fontName ->
            fontCache[fontName] ?: try {
                Typeface.createFromAsset(app.assets, "fonts/$fontName").also { fontCache[fontName] = it }
            } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
        }
        if (generation != assetGeneration) return
        val bitmap = if (needsImage) try {
            val f = File(app.filesDir, name)
            // Only files between 1 byte and 8 MiB are decoded.
            if (f.length() !in 1L..8388608L) null else {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, options)
                // Halve the decoded size until the longest edge is at most 1600 px.
                var sample = 1
                while (max(options.outWidth, options.outHeight) / sample > 1600) sample *= 2
                // Worked example: a 4000x3000 image gives 4000 > 1600, then 2000 > 1600, so the
                // sample is 4 and the image decodes at 1000x750.
                BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null } else null
        // A bitmap decoded for a superseded generation is recycled here, because nothing else will
        // ever hold it.
        if (generation != assetGeneration) {
            bitmap?.recycle()
            return
        }
        // The pool and sound tables live in the companion and are shared by every instance, so
        // creation is serialized on the shared lock. The generation is checked again inside the
        // lock so a stale load does not build the pool.
        if (needsSound) synchronized(fontCache) {
            if (soundPool == null && generation == assetGeneration) {
                var pool: SoundPool? = null
                try {
                    val created = SoundPool.Builder()
                        .setMaxStreams(3).setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
                    pool = created
                    // Only ids whose load reported status 0 become playable; feedback() skips ids
                    // not yet in this set, so early taps stay silent instead of playing a
                    // half-loaded sound.
                    created.setOnLoadCompleteListener { _, id, status -> if (status == 0) soundsLoaded.add(id) }
                    for (style in listOf("click", "navigation", "return")) {
                        // A missing sound asset is skipped, and the other styles still load.
                        val descriptor = try { app.assets.openFd("audio/$style.wav") } catch (_: Exception) { continue }
                        descriptor.use { soundIds[style] = created.load(it, 1) }
                    }
                    // The pool is published only after every load has been queued. If creation
                    // throws, the partial pool is released and soundPool stays null, so the next
                    // load tries again.
                    soundPool = created
                } catch (_: Exception) {
                    pool?.release()
                } catch (_: OutOfMemoryError) {
                    pool?.release()
                }
            }
        }
        // Results are handed to the main thread. publishAssets checks the generation again,
        // because a detach can happen after the background check.
        post { publishAssets(generation, face, needsImage, bitmap, name) }
    }

    private fun publishAssets(generation: Long, face: Typeface?, needsImage: Boolean, bitmap: Bitmap?, name: String) {
        // If the view was detached or the request superseded, the bitmap is recycled instead of
        // shown.
        if (generation == assetGeneration && isAttachedToWindow) {
            if (face != null) keyboardTypeface = face
            if (needsImage) {
                backgroundBitmap = bitmap
                // An empty name records that the last decode failed or was rejected.
                loadedImageName = if (bitmap != null) name else ""
            }
            invalidate()
        } else bitmap?.recycle()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A detach shuts the worker down for good, so a fresh one is needed before any asset load
        // on reattach.
        if (assetWorker.isShutdown) assetWorker = newAssetWorker()
        loadScriptFont()
        loadAppearanceAssets()
    }

    private fun feedback(type: String) {
        if (!settings.options.sound || !feedbackAllowed || !isSoundEffectsEnabled) return
        val (name, level) = when (type) {
            "tap" -> settings.options.soundTap to settings.options.tapVolume
            "error" -> settings.options.soundError to settings.options.errorVolume
            else -> settings.options.soundGesture to settings.options.gestureVolume
        }
        if (name == "off" || level == 0) return
        val id = soundIds[name] ?: return
        if (id !in soundsLoaded) return
        // level / 100f maps a volume of 50 to 0.5 on both channels.
        soundPool?.play(id, level / 100f, level / 100f, 1, 0, 1f)
    }

    fun playErrorFeedback() = feedback("error")

    fun applySettings(value: AppSettings) {
        value.validate()
        // In-flight gestures are cancelled before the settings are swapped, so none of them
        // finishes against the new layout.
        cancelAll()
        settings = value
        setSymbols(profile.appearance.showSymbols)
        locale = Locale.forLanguageTag(profile.layoutTag)
        loadScriptFont()
        loadAppearanceAssets()
        requestLayout(); rebuildBounds(width, height); invalidate()
    }

    private fun change(value: AppSettings) { applySettings(value); onSettingsChanged?.invoke(value) }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottom = if (Build.VERSION.SDK_INT >= 30)
            insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        else @Suppress("DEPRECATION") insets.systemWindowInsetBottom
        if (bottom != bottomInset) {
            bottomInset = bottom
            requestLayout()
            // Pointers are kept during an active resize drag, so an inset change does not end the
            // drag.
            rebuildBounds(width, height, resizePointer == null)
        }
        return insets
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Worked example: heightDp 200 plus bottomDp 10 at density 2.5 gives 525 px, plus the
        // bottom inset. toInt truncates.
        val desired = ((geometry.heightDp + geometry.bottomDp) * density).toInt() + bottomInset
        // With an UNSPECIFIED spec the full desired height is used. Otherwise the height is capped
        // at the parent's size.
        val maximum = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED)
            desired else MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), min(desired, maximum))
    }
    /**
     * Armed selection is preserved only when no scrub, consumed scrub or gesture trace is active.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) =
        rebuildBounds(w, h, resizePointer == null,
            scrubPointer == null && scrubConsumed.isEmpty() && traces.isEmpty())
    override fun onConfigurationChanged(newConfig: Configuration) {
        cancelAll(); super.onConfigurationChanged(newConfig); requestLayout(); rebuildBounds(width, height)
    }

    private fun rebuildBounds(
        w: Int, h: Int, cancelPointers: Boolean = true,
        preserveArmedSelection: Boolean = false,
    ) {
        // A zero size, as before the first layout, leaves the bounds untouched.
        if (w <= 0 || h <= 0) return
        if (cancelPointers) cancelAll(preserveArmedSelection)
        bounds.clear(); gridNumeric.clear()
        val layout = KeyboardGeometry.build(
            w, h, density, KeyboardGeometry.headerInset(density, settings.options.zoom),
            geometry.bottomDp * density + bottomInset, geometry.widthPercent,
            geometry.alignment.name, settings.options.arrangement,
            settings.options.splitGapDp, profile.appearance.leftHanded,
            settings.options.zoom, numeric, settings.options.splitNumbers, swapped,
        )
        gridNumeric.putAll(layout.numeric)
        layout.keys.forEach { (id, b) ->
            bounds[id] = RectF(b.left, b.top, b.right, b.bottom)
        }
    }

    fun cancelAll(preserveArmedSelection: Boolean = false) {
        copyIntentBlocked.clear()
        clearPhrasePreview()
        // The selection is aborted unless the caller asked to keep it and no scrub is in progress
        // or consumed.
        if (!preserveArmedSelection || scrubPointer != null || scrubConsumed.isNotEmpty()) {
            selectionScrubHost?.abort()
        }
        scrubPointer = null
        scrubVerticalIntent = false
        scrubSummary = null
        scrubConsumed.clear()
        removeCallbacks(resizeFrame); resizeFrameQueued = false
        safeDeleteHost?.cancel()
        safeDeletePointer = null; safeDeleteSummary = null; safeDeleteConsumed.clear()
        deleteCircleIntent.clear(); deleteCircleBlocked.clear()
        val resized = resizePreview != null
        resizePreview = null; resizePointer = null; resizeSession = null
        menuScreenStarts.clear()
        // Layout is requested only when a resize preview had changed the measured height.
        if (resized) requestLayout()
        activePopup?.dismiss(); activePopup = null
        phraseEditorTimer?.let(handler::removeCallbacks); phraseEditorTimer = null
        // Raising commitGeneration makes releases queued before the cancel unreachable, since
        // flushReleases drains only the current generation.
        commitGeneration += 1; releaseQueue.clear()
        handler.removeCallbacks(flushReleases)
        traces.values.forEach(GestureTrace::cancel); traces.clear(); lastPoints.clear()
        repeats.clear(); repeatActions.clear(); stationaryDeleteRepeats.clear()
        timers.values.forEach { handler.removeCallbacks(it) }; timers.clear()
        phrasePointer = null
        phraseGesture?.cancel(); phraseGesture = null
        preview = ""
        invalidate()
    }

    override fun onDetachedFromWindow() {
        stopPracticeReplay(); cancelAll(); displayActions.clear()
        // Bumping the generation invalidates in-flight loads. The pending queue is cleared before
        // shutdownNow so queued tasks never start.
        assetGeneration += 1
        assetWorker.queue.clear(); assetWorker.shutdownNow(); backgroundBitmap = null
        loadedImageName = ""
        super.onDetachedFromWindow()
    }
    override fun onWindowVisibilityChanged(v: Int) {
        super.onWindowVisibilityChanged(v); if (v != VISIBLE) cancelAll()
    }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus); if (!hasWindowFocus) cancelAll()
    }
    private fun clipboardReturnAllowed(id: Int): Boolean =
        id % 100 == 10 && !settings.options.zoom && listOf("DRAG_S", "RETURN_S")
            .none { Profile.mappingSlot(10, it, isNumeric(id)) in profile.overrides }

    companion object {
        @Volatile private var soundPool: SoundPool? = null
        private val fontCache = ConcurrentHashMap<String, Typeface>()
        private val soundIds = ConcurrentHashMap<String, Int>()
        private val soundsLoaded: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    }
}
