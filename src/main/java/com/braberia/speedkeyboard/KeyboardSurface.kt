package com.braberia.speedkeyboard

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.view.View
import android.widget.PopupMenu
import android.widget.PopupWindow
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.DisplayActionCache
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.ReleaseQueue
import com.braberia.speedkeyboard.core.ResizeSession
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.SelectionScrubHost
import com.braberia.speedkeyboard.core.SelectionScrubSummary
import com.braberia.speedkeyboard.core.ShiftIndicatorMode
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.OrientationGeometry
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor

class KeyboardSurface(context: Context, private val emit: (Action) -> Unit) : View(context) {
    private val practicePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var practiceAnimator: ValueAnimator? = null
    private var practicePhase = 0f
    var practiceCue: PracticeCue? = null
        set(value) {
            // A different cue cancels any running replay, so the old animation never plays against
            // the new cue. Assigning the same cue leaves the replay running.
            if (value != field) stopPracticeReplay()
            field = value
            invalidate()
        }
    val prefersReducedMotion: Boolean
        get() = settings.options.reduceMotion
    var onHideKeyboard: (() -> Unit)? = null
    var onPhysicalSpaceTap: (() -> Unit)? = null
    private var numeric = false
    private var symbols = true
    private var uppercaseLegends = false
    private var shiftIndicatorMode = ShiftIndicatorMode.OFF
    private var caseLabel = ""
    private var locale = Locale.ENGLISH
    private var onSettingsChanged: ((AppSettings) -> Unit)? = null
    private var safeDeleteHost: SafeDeleteHost? = null
    private var selectionModeArmed = false
    private var selectionActive = false
    private var selectionScrubHost: SelectionScrubHost? = null
    private var scrubPointer: Int? = null
    private val scrubConsumed = mutableSetOf<Int>()
    private var scrubVerticalIntent = false
    private var scrubSummary: SelectionScrubSummary? = null
    internal var safeDeletePointer: Int? = null
    internal val safeDeleteConsumed = mutableSetOf<Int>()
    internal var safeDeleteSummary: SafeDeleteSummary? = null
    private var resizeSession: ResizeSession? = null
    internal var settings = AppSettings()
    private var resolveMacro: ((String) -> String)? = null
    private var resolvePhrasePreview: ((Int) -> String)? = null
    private var onPhraseSlot: ((Int) -> Unit)? = null
    private var onPhraseEdit: ((Int) -> Unit)? = null
    private var onPhraseFullPreview: ((Int) -> Unit)? = null
    private var allowPhrasePreview = false
    private var phrasePreviewPopup: PopupWindow? = null
    private var phraseEditorTimer: Runnable? = null
    internal var phrasePointer: Int? = null
    internal var phraseGesture: QuickPhraseGesture? = null
    private var onPhraseSlotGesture: ((Int) -> Unit)? = null
    var onExactCaseText: ((String) -> Unit)? = null
    internal var commitGeneration = 0L
    private var resizePointer: Int? = null
    private var resizePreview: OrientationGeometry? = null
    private var resizeFrameQueued = false
    private val resizeFrame = Runnable {
        // Cleared first so that a later move can post another frame while this one runs. A frame
        // that fires after the resize pointer is gone does nothing.
        resizeFrameQueued = false
        if (resizePointer != null) {
            requestLayout()
            invalidate()
        }
    }
    internal val menuScreenStarts = mutableMapOf<Int, Float>()
    private var privateMode = false
    private var remindersDue = false
    private var activePopup: PopupMenu? = null
    private var bottomInset = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val displayActions = DisplayActionCache()
    private val keyInsetRect = RectF()
    private val backgroundRect = RectF()
    private val tracePath = Path()
    private val indicatorPath = Path()
    private val menuArrowPath = Path()
    private val menuArrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val statusPaint = TextPaint()
    private val statusFontMetrics = Paint.FontMetrics()
    /**
     * One Drag gesture per Direction, built once in Direction.entries order.
     */
    private val dragGestures = Direction.entries.map(Gesture::Drag)
    /**
     * The eight (dx, dy) neighbours of a centre cell, row by row from the top left. The centre (0,
     * 0) is left out.
     */
    private val legendOffsets = listOf(
        -1 to -1, 0 to -1, 1 to -1,
        -1 to 0, 1 to 0,
        -1 to 1, 0 to 1, 1 to 1,
    )
    /**
     * A linked map, so iteration follows insertion order.
     */
    internal val bounds = linkedMapOf<Int, RectF>()
    private val gridNumeric = mutableMapOf<Int, Boolean>()
    internal val traces = mutableMapOf<Int, GestureTrace>()
    private val copyIntentBlocked = mutableSetOf<Int>()
    private val deleteCircleIntent = mutableSetOf<Int>()
    private val deleteCircleBlocked = mutableSetOf<Int>()
    internal val lastPoints = mutableMapOf<Int, Point>()
    internal val repeats = mutableSetOf<Int>()
    internal val repeatActions = mutableMapOf<Int, Action>()
    internal val stationaryDeleteRepeats = mutableSetOf<Int>()
    internal val timers = mutableMapOf<Int, Runnable>()
    internal val handler = Handler(Looper.getMainLooper())
    internal val density = resources.displayMetrics.density
    private val enterShortcutIconScale = 0.75f
    private val releaseQueue = ReleaseQueue<Pair<Long, () -> Unit>>()
    private val flushReleases = Runnable {
        // Only releases queued under the current commit generation are run
        for ((generation, commit) in releaseQueue.drain()) {
            // drain() empties the queue, so releases from an older generation are dropped rather
            // than kept for a later flush.
            if (generation == commitGeneration) commit()
        }
    }
    private var accessibilityFocus = -1
    private var hovered = -1
    private var preview = ""
    private var keyboardTypeface: Typeface = Typeface.DEFAULT
    private var boldKeyboardTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var mainLetterTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var mainLetterTypefaceBase: Typeface? = null
    private var boldTypefaceBase: Typeface? = null
    private var fontGeneration = 0L
    private var feedbackAllowed = true
    private var assetWorker: ThreadPoolExecutor? = newAssetWorker()
    /**
     * Volatile so that a write on one thread is seen by others without locking.
     */
    @Volatile private var assetGeneration = 0L
    private var imageGeneration = 0L
    private var loadedImageName = ""
    private var backgroundBitmap: Bitmap? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    private val aiHintMeasure = Paint(Paint.ANTI_ALIAS_FLAG)
    private val inkBounds = Rect()

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun stopPracticeReplay() {
        practiceAnimator?.cancel()
        practiceAnimator = null
        practicePhase = 0f
        invalidate()
    }

    fun replayPracticeCue(cue: PracticeCue) {
        startPracticeReplay(cue, 1400L)
    }

    fun replayPracticeCueSlowly(cue: PracticeCue) {
        startPracticeReplay(cue, 2800L)
    }

    private fun startPracticeReplay(cue: PracticeCue, durationMs: Long) {
        // Cancels any earlier animator and resets the phase to 0 before the new cue is set.
        stopPracticeReplay()
        practiceCue = cue
        // With reduced motion the cue is still set and drawn, but no animator starts, so
        // practicePhase stays at the 0 that stopPracticeReplay left.
        if (prefersReducedMotion) return
        practiceAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            // One repeat means two passes, each going 0 to 1. The 1400 ms replay therefore lasts
            // 2800 ms in all, and the slow one lasts 5600 ms.
            repeatCount = 1
            addUpdateListener {
                // ofFloat animators report Float values, so this cast holds.
                practicePhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    companion object {
        /**
         * Shared by every KeyboardSurface instance. The concurrent maps and the volatile field
         * allow access from more than one thread.
         */
        @Volatile private var soundPool: SoundPool? = null
        private val fontCache = ConcurrentHashMap<String, Typeface>()
        private val soundIds = ConcurrentHashMap<String, Int>()
        private val soundsLoaded: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    }
}
