package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.ReleaseQueue
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.OrientationGeometry
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.conversion.ScriptLayout
import com.braberia.speedkeyboard.core.conversion.ScriptLayouts
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

class KeyboardSurface(context: Context) : View(context) {
    /**
     * Shared by all instances.
     */
    companion object {
        @Volatile
        private var soundPool: SoundPool? = null
        private val fontCache = ConcurrentHashMap<String, Typeface>()
    }

    internal var settings: AppSettings = AppSettings.defaults()
    internal val density = context.resources.displayMetrics.density
    private var onPhraseEdit: ((Int) -> Unit)? = null

    private var resolvePhrasePreview: ((Int) -> String?)? = null

    internal val profile: Profile
        get() = settings.configuration.active
    private val script: ScriptLayout get() = ScriptLayouts.get(profile.layoutTag)
    private val savedGeometry get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) profile.landscape else profile.portrait
    /**
     * A resize preview, when present, overrides the saved geometry.
     */
    private val geometry get() = resizePreview ?: savedGeometry
    private val swapped get() = settings.options.wideSwapped
    internal val handler = Handler(Looper.getMainLooper())
    private val releaseQueue = ReleaseQueue<Pair<Long, () -> Unit>>()
    internal val traces = HashMap<Int, GestureTrace>()
    internal val lastPoints = HashMap<Int, Point>()
    internal val timers = HashMap<Int, Runnable>()
    private val flushReleases = Runnable { releaseQueue.flush(SystemClock.uptimeMillis()) { it.second() } }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val resizeFrame = Runnable { resizeFrameQueued = false; invalidate() }
    private var assetWorker = newAssetWorker()
    private var allowPhrasePreview = false
    private var privateMode = false
    private var resizeFrameQueued = false
    @Volatile
    private var assetGeneration = 0L
    internal var commitGeneration = 0L
    private var backgroundBitmap: Bitmap? = null
    private var loadedImageName = ""
    private var feedbackAllowed = true
    private var keyboardTypeface: Typeface = Typeface.DEFAULT
    private var boldKeyboardTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var phrasePreviewPopup: PopupWindow? = null
    private var active: PopupMenu? = null
    private var resizePreview: OrientationGeometry? = null
    internal var phrasePointer: Int? = null
    private val phraseSlot get() = phraseGesture?.slot
    private val phraseBank get() = phraseGesture?.bank ?: 0
    internal var phraseGesture: QuickPhraseGesture? = null
    private var phraseEditorTimer: Runnable? = null
    internal var safeDeletePointer: Int? = null
    internal var safeDeleteSummary: SafeDeleteSummary? = null

    internal fun safeDeleteStatus(): String? {
        if (safeDeletePointer == null) return null
        return when (safeDeleteSummary?.mode) {
            SafeDeleteMode.WHOLE_WORDS -> "Cancel ↑ · Release: delete ${safeDeleteSummary?.words} words"
            SafeDeleteMode.SELECTION -> "Cancel ↑ · Release: delete all"
            SafeDeleteMode.ARMED -> "Cancel ↑ · Scrub words or circle for all"
            else -> "Cancelled / unavailable · release without deleting"
        }
    }

    /**
     * Many resize updates within one frame cause a single invalidate.
     */
    private fun queueResizeFrame() {
        if (!resizeFrameQueued) {
            resizeFrameQueued = true
            postOnAnimation(resizeFrame)
        }
    }

    private fun enqueueRelease(expiresAt: Long, pointer: Int, action: () -> Unit) {
        // The current commitGeneration is stored with each action.
        releaseQueue.add(expiresAt, pointer, commitGeneration to action)
        handler.removeCallbacks(flushReleases)
        // Removing the callback first keeps at most one flush posted.
        handler.postDelayed(flushReleases, 1)
    }

    private fun clearPhrasePreview() { phrasePreviewPopup?.contentView?.let { it as? TextView }?.apply { text = ""; contentDescription = "" }; phrasePreviewPopup?.dismiss(); phrasePreviewPopup = null }
    private fun showDragPhrasePreview(slot: Int) {
        clearPhrasePreview(); if (privateMode || !allowPhrasePreview) return
        // Sources longer than 200,000 chars show no preview. Others are cut to 600 chars, and a
        // trailing high surrogate is dropped so a pair is never split. For example, 600 kept chars
        // ending in a high surrogate become 599.
        val text = resolvePhrasePreview?.invoke(slot)?.takeIf { it.length <= 200_000 }?.take(600)?.let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it } ?: return
        // The popup sits above the view with a 32dp gap and needs at least 64dp of room. For
        // example, at density 2 with the top at y=200, height = 200 - 64 = 136, which is at least
        // 128, so it shows.
        if (!isAttachedToWindow || windowToken == null) return; val location = IntArray(2); getLocationOnScreen(location); val height = (location[1] - 32 * density).toInt(); if (height < 64 * density) return
        // Slots are labelled 1 to 9 within a bank. For example, slot 10 reads "Slot 2".
        val label = TextView(context).apply { this.text = "Slot ${slot % 9 + 1} · limited preview · Full: Menu → Phrases\n$text"; textSize = 14f; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(25,38,59)); setPadding((12*density).toInt(), (8*density).toInt(), (12*density).toInt(), (8*density).toInt()); maxLines = 7; ellipsize = TextUtils.TruncateAt.END; contentDescription = "Slot ${slot % 9 + 1} preview. $text. Full view in Menu, Phrases." }
        val popup = PopupWindow(label, width.coerceAtLeast(1), min(height, (160*density).toInt()), false).apply { isTouchable = false; isOutsideTouchable = false; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED }
        // If showing fails, the popup is dismissed and phrasePreviewPopup stays null.
        try { popup.showAtLocation(this, Gravity.TOP or Gravity.LEFT, location[0], location[1] - popup.height); phrasePreviewPopup = popup; announceForAccessibility(label.contentDescription) } catch (_: RuntimeException) { popup.dismiss() }
    }
    private fun popup(): PopupMenu { active?.dismiss(); return PopupMenu(context, this).also { active = it } }

    private fun schedulePhraseEditor(pointer: Int, gesture: QuickPhraseGesture) {
        // At most one editor timer is pending.
        phraseEditorTimer?.let(handler::removeCallbacks)
        val generation = commitGeneration
        val timer = Runnable {
            // Runs only if no commit happened since scheduling and the same pointer still holds
            // this exact gesture. A null edit leaves everything as it is.
            if (generation == commitGeneration && phrasePointer == pointer && phraseGesture === gesture) {
                val edit = gesture.edit(SystemClock.uptimeMillis()) ?: return@Runnable
                traces.remove(pointer)?.cancel()
                timers.remove(pointer)?.let(handler::removeCallbacks)
                lastPoints -= pointer
                phrasePointer = null
                phraseGesture = null
                phraseEditorTimer = null
                clearPhrasePreview()
                invalidate()
                onPhraseEdit?.invoke(edit.index)
            }
        }
        phraseEditorTimer = timer
        // Holding a phrase slot long enough opens its editor.
        handler.postDelayed(timer, 3000L)
    }

    private fun applyMainLetterWeight() {
        // On API 28 and up this uses weight 600. Older versions fall back to BOLD. It is rebuilt
        // only when the base typeface changes.
        if (mainLetterTypefaceBase !== keyboardTypeface) { mainLetterTypefaceBase = keyboardTypeface; mainLetterTypeface = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) Typeface.create(keyboardTypeface, 600, false) else Typeface.create(keyboardTypeface, Typeface.BOLD) }
        paint.typeface = mainLetterTypeface; paint.isFakeBoldText = false
    }
    private var boldTypefaceBase: Typeface? = null
    private var mainLetterTypeface: Typeface = Typeface.DEFAULT
    private var mainLetterTypefaceBase: Typeface? = null
    private fun applyGlyphWeight(emphasized: Boolean) {
        // The bold face is created only when emphasis is first needed for a new base typeface.
        if (emphasized && boldTypefaceBase !== keyboardTypeface) { boldTypefaceBase = keyboardTypeface; boldKeyboardTypeface = Typeface.create(keyboardTypeface, Typeface.BOLD) }
        paint.typeface = if (emphasized) boldKeyboardTypeface else keyboardTypeface; paint.isFakeBoldText = false
    }

    /**
     * One worker thread and a one-slot queue with DiscardOldestPolicy: a new request pushes out
     * any load still waiting, so only the latest request is kept. The thread is a daemon, so it
     * never keeps the process alive.
     */
    private fun newAssetWorker() = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1), { Thread(it, "SpeedVisualAssets").apply { isDaemon = true } }, ThreadPoolExecutor.DiscardOldestPolicy())

    private fun scriptFontName() = when (script.script) { "Arab" -> "NotoSansArabic-Regular.ttf"; "Hebr" -> "NotoSansHebrew-Regular.ttf"; "Deva" -> "NotoSansDevanagari-Regular.ttf"; else -> null }
    private fun loadScriptFont() {
        textDirection = if (script.rightToLeft) TEXT_DIRECTION_RTL else TEXT_DIRECTION_LTR
        val font = scriptFontName()
        // A script font is used only once it is in fontCache. Until then, the profile's font
        // family stands in.
        keyboardTypeface = font?.let(fontCache::get) ?: when (profile.appearance.fontFamily) { "serif" -> Typeface.SERIF; "mono" -> Typeface.MONOSPACE; "sans" -> Typeface.SANS_SERIF; else -> Typeface.DEFAULT }
    }
    private fun loadAppearanceAssets() {
        val generation = ++assetGeneration; val image = profile.appearance.backgroundImage; val font = scriptFontName()
        val loadImage = image.isNotEmpty() && (image != loadedImageName || backgroundBitmap == null)
        // A changed image name drops the old bitmap at once, so the previous background is not
        // drawn under the new name.
        if (image != loadedImageName) { backgroundBitmap = null; loadedImageName = "" }
        // If the system setting cannot be read, or is missing, sound feedback counts as allowed.
        feedbackAllowed = runCatching { Settings.System.getInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0 }.getOrDefault(true)
        val loadSound = settings.options.sound && feedbackAllowed && isSoundEffectsEnabled && soundPool == null
        val app = context.applicationContext
        // Nothing is loaded once the worker is shut down or while the view is detached.
        if (assetWorker.isShutdown || !isAttachedToWindow) return
        // Pending loads are dropped before deciding whether to queue a new one, so an earlier
        // request cannot run after this one. Each call also gets a new assetGeneration.
        assetWorker.queue.clear()
        if (!loadImage && (font == null || fontCache.containsKey(font)) && !loadSound) return
        assetWorker.execute { loadAssetsInBackground(generation, font, app, loadImage, image, loadSound) }
    }
}
