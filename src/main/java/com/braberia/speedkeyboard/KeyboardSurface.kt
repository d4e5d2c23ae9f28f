/*
 * Draws a grid of gesture keys, turns each touch trace into a gesture and then an Action, and
 * hands that Action to emit or to one of the callback properties. applySettings stores an
 * AppSettings and calls rebuildBounds, which asks KeyboardGeometry for one rectangle per key id.
 * onDraw paints keys, legends, traces and a status band from that state. onTouchEvent samples
 * pointers into GestureTrace objects, lets selection scrubbing, safe delete, menu-key resizing and
 * phrase picking take over first, and queues release actions tagged with commitGeneration.
 * cancelAll bumps that generation so queued releases, timers and popup callbacks from an older
 * generation do nothing.
 */
package com.braberia.speedkeyboard

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.AiUpgradeHitPolicy
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.DisplayActionCache
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.KeyTypography
import com.braberia.speedkeyboard.core.KeyboardGeometry
import com.braberia.speedkeyboard.core.KeyboardGeometry.Box
import com.braberia.speedkeyboard.core.KeyboardIndicators
import com.braberia.speedkeyboard.core.LegendCase
import com.braberia.speedkeyboard.core.LegendVisibility
import com.braberia.speedkeyboard.core.LetterGestureCase
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.PrivateBindingLabel
import com.braberia.speedkeyboard.core.QuickPhraseGesture
import com.braberia.speedkeyboard.core.ReleaseQueue
import com.braberia.speedkeyboard.core.ResizeSession
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeleteMode
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import com.braberia.speedkeyboard.core.SelectionScrubHost
import com.braberia.speedkeyboard.core.SelectionScrubSummary
import com.braberia.speedkeyboard.core.ShiftIndicatorMode
import com.braberia.speedkeyboard.core.ZoomGestures
import com.braberia.speedkeyboard.core.ZoomResult
import com.braberia.speedkeyboard.core.config.Alignment
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.KeyboardHeight
import com.braberia.speedkeyboard.core.config.OrientationGeometry
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.config.Theme
import com.braberia.speedkeyboard.core.conversion.ScriptLayout
import com.braberia.speedkeyboard.core.conversion.ScriptLayouts
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.runtime.AiWriteIcon
import com.braberia.speedkeyboard.runtime.SettingsShortcutIcon
import java.io.File
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * A View that stands for the whole keyboard. Keys are virtual: each key id is read as a grid
 * number (id / 100) and a slot number (id % 100). Resolved actions reach the host through emit,
 * apart from the cases that output handles on its own (hide, layout swaps, blank mode, physical
 * Space taps).
 */
class KeyboardSurface(context: Context, private val emit: (Action) -> Unit) : View(context) {
    /**
     * Paint, animator and phase (0 to 1) for the practice cue overlay; drawPracticeCue reads
     * practicePhase only while the animator is running.
     */
    private val practicePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var practiceAnimator: ValueAnimator? = null
    private var practicePhase = 0f
    /**
     * Assigning a different cue stops any replay that is running. Assigning the same cue again
     * leaves the animation running and only redraws.
     */
    var practiceCue: PracticeCue? = null
        set(value) {
            if (value != field) stopPracticeReplay()
            field = value
            invalidate()
        }
    /**
     * When reduced motion is set, startPracticeReplay shows the cue as a still drawing and starts
     * no animator.
     */
    val prefersReducedMotion: Boolean
        get() = settings.options.reduceMotion
    /**
     * Called by output for a HIDE_KEYBOARD action instead of emitting it.
     */
    var onHideKeyboard: (() -> Unit)? = null
    /**
     * When set, a Space tap on slot 13 goes here and is not emitted, as long as it resolves to the
     * plain SPACE command.
     */
    var onPhysicalSpaceTap: (() -> Unit)? = null

    /**
     * Controls whether phrase text may appear in previews, labels and the phrase picker. A change
     * cancels every gesture in flight, because those labels are read during a phrase pick.
     */
    var allowPhrasePreview = false
        set(value) {
            if (field != value) cancelAll()
            field = value
            invalidate()
        }

    /**
     * Default grid mode for keys whose grid has no entry in gridNumeric. Every assignment, even of
     * the same value, cancels pointers and rebuilds the key rectangles.
     */
    var numeric = false
        set(value) {
            cancelAll()
            field = value
            rebuildBounds(width, height)
            invalidate()
        }

    /**
     * Phrase callbacks receive an index into settings.phrases (bank offset plus slot 0..8).
     */
    var onPhraseEdit: ((Int) -> Unit)? = null
    var onPhraseFullPreview: ((Int) -> Unit)? = null
    var onPhraseSlot: ((Int) -> Unit)? = null
    var onPhraseSlotGesture: ((Int) -> Unit)? = null
    /**
     * Called by change after a setting has been applied locally, so the host can persist it.
     */
    var onSettingsChanged: ((AppSettings) -> Unit)? = null

    /**
     * Private mode hides phrase text and passes the override kind to PrivateBindingLabel so bound
     * labels can be redacted. A change cancels all pointers.
     */
    var privateMode = false
        set(value) {
            if (field != value) cancelAll()
            field = value
            invalidate()
        }

    /**
     * Sends a content-changed event so screen readers pick up the "reminder due" text added to key
     * descriptions.
     */
    var remindersDue = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    /**
     * Passed to both action resolvers so macro-bound gestures resolve to their text.
     */
    var resolveMacro: ((String) -> String?)? = null
    var resolvePhrasePreview: ((Int) -> String?)? = null
    /**
     * Hosts for safe delete (slot 11) and selection scrubbing (Space); when null, those modes
     * never start.
     */
    var safeDeleteHost: SafeDeleteHost? = null
    /**
     * When true, LEFT/RIGHT/WORD commands from the Space key are rewritten by selectionAction into
     * selection-edge moves.
     */
    var selectionActive = false

    /**
     * Armed selection tints the Space key, draws the indicator badge and adds a selection phrase
     * to the Space description.
     */
    var selectionModeArmed = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    var selectionScrubHost: SelectionScrubHost? = null

    /**
     * Passed to LegendCase and LetterGestureCase so labels and exact-case text follow the shown
     * case.
     */
    var uppercaseLegends = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * The announcement fires only on a real change, but the redraw runs on every assignment
     * (applySettings assigns this each time).
     */
    var symbols = false
        set(value) {
            val changed = field != value
            field = value
            if (changed) announceForAccessibility(
                if (value) "Symbol legends shown; secondary letters unchanged"
                else "Symbol legends hidden; secondary letters unchanged"
            )
            invalidate()
        }

    var shiftIndicatorMode: ShiftIndicatorMode = ShiftIndicatorMode.OFF
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
            }
        }

    /**
     * Appended to the persistent status shown on the leftmost Space key and in the host
     * description.
     */
    var caseLabel: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set from the profile layout tag by applySettings; it feeds action resolution and letter
     * casing.
     */
    var locale: Locale = Locale.ENGLISH

    /**
     * Selection scrub state: scrubPointer is the pointer scrubbing now, scrubConsumed holds
     * pointers whose later up events must be swallowed, scrubVerticalIntent latches once movement
     * turns mostly vertical, and scrubSummary is the host's last reply.
     */
    private var scrubPointer: Int? = null
    private val scrubConsumed = mutableSetOf<Int>()
    private var scrubVerticalIntent = false
    private var scrubSummary: SelectionScrubSummary? = null
    /**
     * Safe delete state, used in the same way as the scrub fields: one active pointer, a set of
     * pointers to swallow, and the last summary that the status band shows.
     */
    internal var safeDeletePointer: Int? = null
    internal val safeDeleteConsumed = mutableSetOf<Int>()
    internal var safeDeleteSummary: SafeDeleteSummary? = null
    /**
     * While the menu key is dragged up or down, resizeSession turns screen Y into a height, and
     * resizePreview holds the unsaved geometry that geometry returns.
     */
    private var resizeSession: ResizeSession? = null
    internal var settings = AppSettings()
    private var phrasePreviewPopup: PopupWindow? = null
    private var phraseEditorTimer: Runnable? = null
    /**
     * The pointer that is choosing a phrase slot, and the gesture that tracks which slot it is
     * over.
     */
    internal var phrasePointer: Int? = null
    internal var phraseGesture: QuickPhraseGesture? = null
    var onExactCaseText: ((String) -> Unit)? = null
    /**
     * Incremented by cancelAll. Release closures, the phrase editor timer and popup listeners
     * capture it and act only while it is unchanged.
     */
    internal var commitGeneration = 0L
    private var resizePointer: Int? = null
    private var resizePreview: OrientationGeometry? = null
    private var resizeFrameQueued = false
    /**
     * Runs at most once per animation frame. It re-lays out only while a resize pointer is still
     * down, so a frame that arrives after cancelAll does nothing.
     */
    private val resizeFrame = Runnable {
        resizeFrameQueued = false
        if (resizePointer != null) {
            requestLayout()
            invalidate()
        }
    }
    /**
     * Screen-space Y where each menu-key pointer went down. Screen coordinates are used because
     * the view changes height while resizing, which moves view-local Y.
     */
    internal val menuScreenStarts = mutableMapOf<Int, Float>()
    private var activePopup: PopupMenu? = null
    /**
     * Navigation-bar inset in pixels, added to the measured height and to the bottom padding
     * passed to KeyboardGeometry.
     */
    private var bottomInset = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Cached resolver used only for drawing and hint checks; action() resolves afresh for real
     * output.
     */
    private val displayActions = DisplayActionCache()
    /**
     * Reused drawing objects, so onDraw does not allocate a rect or path per key.
     */
    private val keyInsetRect = RectF()
    private val backgroundRect = RectF()
    private val tracePath = Path()
    private val indicatorPath = Path()
    private val menuArrowPath = Path()
    private val menuArrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val statusPaint = TextPaint()
    private val statusFontMetrics = Paint.FontMetrics()
    /**
     * One Drag gesture per Direction, in enum order, so index i matches Direction.entries[i] and
     * legendOffsets[i].
     */
    private val dragGestures = Direction.entries.map(Gesture::Drag)
    /**
     * Eight unit offsets read by Direction ordinal. Y grows downward, so (-1, -1) points up and to
     * the left. Legends sit at 34% and practice arrows at 30% of the key size along these offsets.
     */
    private val legendOffsets = listOf(
        -1 to -1, 0 to -1, 1 to -1,
        -1 to 0, 1 to 0,
        -1 to 1, 0 to 1, 1 to 1,
    )
    /**
     * Key id to rectangle. It keeps the order KeyboardGeometry returned, and hit() takes the first
     * rectangle that contains the point.
     */
    internal val bounds = linkedMapOf<Int, RectF>()
    /**
     * Whether each grid (id / 100) is numeric. isNumeric falls back to the numeric property when a
     * grid has no entry.
     */
    private val gridNumeric = mutableMapOf<Int, Boolean>()
    /**
     * One live trace per pointer id; this map's size is what maxPointers limits.
     */
    internal val traces = mutableMapOf<Int, GestureTrace>()
    /**
     * Pointers that took part in multi-touch. On release their copy shortcuts are not offered to
     * trace.resolve.
     */
    private val copyIntentBlocked = mutableSetOf<Int>()
    private val deleteCircleIntent = mutableSetOf<Int>()
    private val deleteCircleBlocked = mutableSetOf<Int>()
    internal val lastPoints = mutableMapOf<Int, Point>()
    internal val repeats = mutableSetOf<Int>()
    internal val repeatActions = mutableMapOf<Int, Action>()
    internal val stationaryDeleteRepeats = mutableSetOf<Int>()
    /**
     * Hold timers by pointer id. startTimer replaces an entry and cancelAll removes and unposts
     * all of them.
     */
    internal val timers = mutableMapOf<Int, Runnable>()
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Pixels per dp; every size in this class is a dp value multiplied by this.
     */
    internal val density = resources.displayMetrics.density
    private val enterShortcutIconScale = 0.75f
    /**
     * Pending release actions, each tagged with the commitGeneration at enqueue time.
     */
    private val releaseQueue = ReleaseQueue<Pair<Long, () -> Unit>>()
    private val flushReleases = Runnable {
        // Only releases queued under the current commit generation are run
        for ((generation, commit) in releaseQueue.drain()) {
            if (generation == commitGeneration) commit()
        }
    }
    /**
     * Key id with accessibility focus, or -1 for none. The focused key is filled with the accent
     * colour.
     */
    private var accessibilityFocus = -1
    /**
     * Key id under the touch-exploration pointer, or -1, so hover enter/exit events fire only when
     * the key changes.
     */
    private var hovered = -1
    /**
     * Status text for a menu-key drag, for example the height that release will save.
     */
    private var preview = ""
    /**
     * keyboardTypeface is the face in use. The two Base fields record which keyboardTypeface the
     * derived bold faces were built from, so they are rebuilt only after it changes.
     */
    private var keyboardTypeface: Typeface = Typeface.DEFAULT
    private var boldKeyboardTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var mainLetterTypeface: Typeface = Typeface.DEFAULT_BOLD
    private var mainLetterTypefaceBase: Typeface? = null
    private var boldTypefaceBase: Typeface? = null
    private var fontGeneration = 0L
    /**
     * Mirrors the system sound-effects setting and is read each time loadAppearanceAssets runs;
     * feedback plays nothing while it is false.
     */
    private var feedbackAllowed = true
    /**
     * Loads fonts, background images and sounds off the UI thread. It is shut down on detach and
     * recreated on attach.
     */
    private var assetWorker: ThreadPoolExecutor = newAssetWorker()
    /**
     * Volatile because the worker thread compares it with the generation its job was started
     * under.
     */
    @Volatile private var assetGeneration = 0L
    private var imageGeneration = 0L
    /**
     * Name of the image now held in backgroundBitmap, or empty. Comparing it with the profile's
     * image tells whether a reload is needed.
     */
    private var loadedImageName = ""
    private var backgroundBitmap: Bitmap? = null

    init {
        // The view itself takes focus and reports to accessibility; each key is exposed as a
        // virtual child by the node provider.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isFocusable = true
    }

    /**
     * Separate paint for measuring the AI hint, so hit tests outside onDraw do not change the
     * drawing paint.
     */
    private val aiHintMeasure = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val inkBounds = Rect()

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Settings are read through the active profile. Script, geometry and overrides all come from
     * it, so applySettings changes all of them at once.
     */
    internal val profile: Profile
        get() = settings.configuration.active
    private val script: ScriptLayout get() = ScriptLayouts.get(profile.layoutTag)
    /**
     * Geometry stored for the current orientation; landscape and portrait are kept apart.
     */
    private val savedGeometry get() = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) profile.landscape else profile.portrait
    /**
     * Geometry used for layout: the live resize preview if there is one, else the saved geometry.
     */
    private val geometry get() = resizePreview ?: savedGeometry
    private val swapped get() = settings.options.wideSwapped
    private val phraseSlot get() = phraseGesture?.slot
    /**
     * Phrase bank offset added to a slot 0..8 to index settings.phrases; 0 when no phrase gesture
     * is active.
     */
    private val phraseBank get() = phraseGesture?.bank ?: 0

    /**
     * Cancels the replay and resets the phase so no moving dot is drawn. The cue itself stays set
     * and is still drawn as a still overlay.
     */
    fun stopPracticeReplay() {
        practiceAnimator?.cancel()
        practiceAnimator = null
        practicePhase = 0f
        invalidate()
    }

    /**
     * Normal replay: 1400 ms per pass. The slow variant doubles this to 2800 ms.
     */
    fun replayPracticeCue(cue: PracticeCue) {
        startPracticeReplay(cue, 1400L)
    }

    fun replayPracticeCueSlowly(cue: PracticeCue) {
        startPracticeReplay(cue, 2800L)
    }

    /**
     * Stops any previous replay before the cue is assigned, so the setter's own stop finds nothing
     * running. repeatCount = 1 plays the 0 to 1 animation twice.
     */
    private fun startPracticeReplay(cue: PracticeCue, durationMs: Long) {
        stopPracticeReplay()
        practiceCue = cue
        if (prefersReducedMotion) return
        practiceAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            repeatCount = 1
            addUpdateListener {
                practicePhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Draws a highlight ring and a gesture diagram on each key whose slot and grid mode match the
     * cue. The moving dot is added while the animator runs. keyColor picks the orange with better
     * contrast.
     */
    private fun drawPracticeCue(canvas: Canvas, keyColor: Int) {
        val cue = practiceCue ?: return

        // Contrast ratio between two colours, from their relative luminance.
        fun contrast(a: Int, b: Int): Float {
            val x = Color.luminance(a)
            val y = Color.luminance(b)
            return (maxOf(x, y) + 0.05f) / (minOf(x, y) + 0.05f)
        }

        // Adds one separate segment to the path; arrows and shafts are built from these.
        fun line(path: Path, x1: Float, y1: Float, x2: Float, y2: Float) {
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
        }

        // Two short strokes meeting at (x, y), pointing along the given angle.
        fun arrow(path: Path, x: Float, y: Float, angle: Float) {
            // Each stroke of the head is 6 dp long and leans 0.6 radians from the shaft, back
            // toward where the shaft came from.
            val size = 6 * density
            line(path, x, y, x - cos(angle - 0.6f) * size, y - sin(angle - 0.6f) * size)
            line(path, x, y, x - cos(angle + 0.6f) * size, y - sin(0.6f + angle) * size)
        }

        // Matching is by slot (id % 100) and grid mode, so each grid with a matching slot and mode
        // is highlighted.
        for ((id, box) in bounds) {
            if (id % 100 != cue.key || isNumeric(id) != cue.numeric) continue
            val p = practicePaint
            p.alpha = 255
            p.style = Paint.Style.STROKE
            p.strokeCap = Paint.Cap.ROUND
            p.strokeJoin = Paint.Join.ROUND
            // A 5 dp white stroke under a 2 dp blue one keeps the outline visible on both light
            // and dark keys.
            val inset = 3 * density
            val left = box.left + inset
            val top = box.top + inset
            val right = box.right - inset
            val bottom = box.bottom - inset
            p.color = Color.WHITE
            p.strokeWidth = 5 * density
            canvas.drawRoundRect(left, top, right, bottom, 8 * density, 8 * density, p)
            p.color = Color.rgb(43, 93, 195)
            p.strokeWidth = 2 * density
            canvas.drawRoundRect(left, top, right, bottom, 8 * density, 8 * density, p)
            val cx = box.centerX()
            // The diagram's centre sits 10% of the key height below the key centre.
            val cy = box.centerY() + box.height() * 0.1f
            val g = cue.gesture
            val darkOrange = Color.rgb(180, 83, 9)
            val lightOrange = Color.rgb(255, 173, 66)
            // Use whichever orange stands out more against the key.
            val cueOrange = if (contrast(darkOrange, keyColor) >= contrast(lightOrange, keyColor)) darkOrange else lightOrange
            // The halo is black behind a light orange and white behind a dark one, so the cue
            // stays readable.
            val halo = if (Color.luminance(cueOrange) > 0.3f) Color.BLACK else Color.WHITE
            val cuePath = Path()
            if (g is Gesture.Circle) {
                // The circle is drawn as a 300 degree arc from the top (-90 degrees), leaving a
                // gap where the arrowhead sits.
                val radius = minOf(box.width(), box.height()) * 0.22f
                p.strokeWidth = 3 * density
                cuePath.addArc(
                    cx - radius, cy - radius, cx + radius, cy + radius, -90f,
                    if (g.clockwise) 300f else -300f
                )
                // End angle of the arc: clockwise -90 + 300 = 210 degrees, counter-clockwise -90 -
                // 300 = -390 degrees. The arrowhead points along the tangent, which is a quarter
                // turn from the radius, in the sweep direction.
                val end = if (g.clockwise) 210f else -390f
                val radians = end * PI.toFloat() / 180f
                arrow(
                    cuePath, cos(radians) * radius + cx, sin(radians) * radius + cy,
                    (if (g.clockwise) PI.toFloat() / 2 else -PI.toFloat() / 2) + radians
                )
            } else if (g !is Gesture.Drag && g !is Gesture.Return) {
                p.color = halo
                p.strokeWidth = 5 * density
                canvas.drawCircle(cx, cy, 7 * density, p)
                p.color = cueOrange
                p.strokeWidth = 3 * density
                canvas.drawCircle(cx, cy, 7 * density, p)
            } else {
                // The drag target lies 30% of the key width and height from the centre toward the
                // direction's offset.
                val direction: Direction = if (g is Gesture.Drag) g.direction else (g as Gesture.Return).direction
                val (dx, dy) = legendOffsets[direction.ordinal]
                val x = dx * box.width() * 0.3f + cx
                val y = dy * box.height() * 0.3f + cy
                val angle = atan2(y - cy, x - cx)
                p.strokeWidth = 3 * density
                if (g is Gesture.Return) {
                    // Two parallel strokes, out and back.
                    val ox = -sin(angle) * 4 * density
                    val oy = cos(angle) * 4 * density
                    line(cuePath, cx + ox, cy + oy, x + ox, y + oy)
                    arrow(cuePath, x + ox, y + oy, angle)
                    line(cuePath, x - ox, y - oy, cx - ox, cy - oy)
                    arrow(cuePath, cx - ox, cy - oy, angle + PI.toFloat())
                } else {
                    line(cuePath, cx, cy, x, y)
                    arrow(cuePath, x, y, angle)
                }
            }
            // Path gestures get the same halo-then-orange double stroke as the ringed dot, 5 dp
            // under 3 dp.
            if (g is Gesture.Circle || g is Gesture.Drag || g is Gesture.Return) {
                p.color = halo
                p.strokeWidth = 5 * density
                canvas.drawPath(cuePath, p)
                p.color = cueOrange
                p.strokeWidth = 3 * density
                canvas.drawPath(cuePath, p)
            }
            // The moving dot follows the gesture only while the replay animates; with reduced
            // motion only the still diagram shows.
            if (practiceAnimator?.isRunning == true) {
                var x = cx
                var y = cy
                if (g is Gesture.Drag || g is Gesture.Return) {
                    val direction: Direction = if (g is Gesture.Drag) g.direction else (g as Gesture.Return).direction
                    val (dx, dy) = legendOffsets[direction.ordinal]
                    // A return runs out and back: amount = 1 - |2t - 1| gives 0 at t = 0, 1 at t =
                    // 0.5 and 0 again at t = 1; at t = 0.25 it is 0.5.
                    val amount = if (g is Gesture.Return) 1f - Math.abs(practicePhase * 2f - 1f) else practicePhase
                    x += dx * box.width() * 0.3f * amount
                    y += dy * box.height() * 0.3f * amount
                } else if (g is Gesture.Circle) {
                    // The dot goes once around the circle from the top; at t = 0.25 clockwise the
                    // angle is 0 degrees, the right side of the circle.
                    val angle = ((if (g.clockwise) 360f else -360f) * practicePhase + -90f) * PI.toFloat() / 180f
                    val radius = minOf(box.width(), box.height()) * 0.22f
                    x += cos(angle) * radius
                    y += sin(angle) * radius
                }
                p.color = cueOrange
                p.style = Paint.Style.FILL
                // A soft halo shrinks in alpha from 65 to 0 while its radius grows from 10 to 24
                // dp; a solid 6 dp dot sits on top.
                p.alpha = (65 * (1f - practicePhase)).toInt()
                canvas.drawCircle(x, y, (10 + 14 * practicePhase) * density, p)
                p.alpha = 220
                canvas.drawCircle(x, y, 6 * density, p)
                p.alpha = 255
            }
        }
    }

    /**
     * Tells the host to cancel and clears the summary. scrubPointer stays set, so the pointer's
     * remaining events are still swallowed and the band reads "Selection cancelled".
     */
    private fun cancelScrub() {
        selectionScrubHost?.cancel()
        scrubSummary = null
        invalidate()
    }

    /**
     * Text for the status band and host description: live scrub count, a cancelled notice, or the
     * armed hint. It is null when no scrub is armed or running.
     */
    private fun scrubStatus(): String? =
        if (scrubPointer != null) {
            if (scrubSummary?.active == true) {
                "Cancel \u2191 \u00b7 Selected ${scrubSummary?.selectedGraphemes} \u00b7 release to keep"
            } else {
                "Selection cancelled \u00b7 release without typing"
            }
        } else if (selectionScrubHost?.isArmed == true) {
            "Select text \u00b7 drag Space sideways \u00b7 \u2191 cancel"
        } else {
            null
        }

    /**
     * Feeds historical samples first and then the current one, so the host sees the motion in time
     * order. A missing pointer or a second finger cancels the scrub.
     */
    private fun sampleScrub(event: MotionEvent, pointer: Int) {
        if (scrubSummary?.active != true) return
        val index = event.findPointerIndex(pointer)
        if (index < 0 || event.pointerCount != 1) { cancelScrub(); return }
        for (i in 0 until event.historySize) {
            sampleScrubPoint(pointer, event, Point(event.getHistoricalX(index, i), event.getHistoricalY(index, i), event.getHistoricalEventTime(i)))
        }
        sampleScrubPoint(pointer, event, Point(event.getX(index), event.getY(index), event.eventTime))
    }

    /**
     * Adds one sample to the trace and, until vertical intent is latched, forwards it to the host,
     * whose reply becomes the new summary.
     */
    private fun sampleScrubPoint(pointer: Int, event: MotionEvent, point: Point) {
        if (scrubSummary?.active != true) return
        // A sample outside the view or in the top 28 dp band cancels the scrub.
        if (point.x < 0f || point.x > width || point.y < 28 * density ||
            point.y > height) { cancelScrub(); return }
        traces[pointer]?.sample(point)
        val origin = traces[pointer]?.firstPoint
        // Vertical intent needs at least 12 dp of vertical travel and more than 1.5 times the
        // horizontal travel. From an origin 10 dp across and 20 dp down: 20 >= 12 and 20 > 15, so
        // it latches and the host gets no further updates.
        if (origin != null && Math.abs(point.y - origin.y) >= 12 * density &&
            Math.abs(point.y - origin.y) > Math.abs(point.x - origin.x) * 1.5f
        ) {
            scrubVerticalIntent = true
        }
        if (!scrubVerticalIntent) scrubSummary = selectionScrubHost?.update(pointer, point, event.pointerCount)
    }

    /**
     * The summary is set to CANCELLED, not null, so the band keeps showing the cancelled notice
     * until the pointer lifts.
     */
    internal fun cancelSafeDelete() {
        safeDeleteHost?.cancel()
        safeDeleteSummary = SafeDeleteSummary(SafeDeleteMode.CANCELLED)
        invalidate()
    }

    /**
     * Same sampling order as the scrub, but every sample goes to the host and the last reply is
     * returned. A second finger or missing pointer cancels and returns the cancelled summary.
     */
    private fun sampleSafeDelete(event: MotionEvent, pointer: Int): SafeDeleteSummary? {
        val index = event.findPointerIndex(pointer)
        if (index < 0 || event.pointerCount != 1) {
            cancelSafeDelete()
            return safeDeleteSummary
        }
        for (sample in 0 until event.historySize) {
            val point = Point(event.getHistoricalX(index, sample), event.getHistoricalY(index, sample), event.getHistoricalEventTime(sample))
            traces[pointer]?.sample(point)
            safeDeleteHost?.update(pointer, point, event.pointerCount)
        }
        val point = Point(event.getX(index), event.getY(index), event.eventTime)
        traces[pointer]?.sample(point)
        return safeDeleteHost?.update(pointer, point, event.pointerCount)
    }
    /**
     * Band text for safe delete, chosen from the summary mode; any mode other than WORDS, ALL or
     * ARMED reads as cancelled or unavailable.
     */
    internal fun safeDeleteStatus(): String? {
        if (safeDeletePointer == null) return null
        return when (safeDeleteSummary?.mode) {
            SafeDeleteMode.WORDS -> "Cancel ↑ · Release: delete ${safeDeleteSummary?.words} words"
            SafeDeleteMode.ALL -> "Cancel ↑ · Release: delete all"
            SafeDeleteMode.ARMED -> "Cancel ↑ · Scrub words or circle for all"
            else -> "Cancelled / unavailable · release without deleting"
        }
    }

    /**
     * The flag stops a second post while one frame is pending; resizeFrame clears it when it runs.
     */
    private fun queueResizeFrame() {
        if (!resizeFrameQueued) {
            resizeFrameQueued = true
            postOnAnimation(resizeFrame)
        }
    }

    /**
     * The flush is re-posted 1 ms out, removing the earlier post, so only one flush is pending for
     * a burst of releases.
     */
    private fun enqueueRelease(expiresAt: Long, pointer: Int, action: () -> Unit) {
        releaseQueue.add(expiresAt, pointer, commitGeneration to action)
        handler.removeCallbacks(flushReleases)
        handler.postDelayed(flushReleases, 1)
    }

    /**
     * Text and description are cleared before dismissal, so phrase content does not stay on a
     * reused view.
     */
    private fun clearPhrasePreview() { phrasePreviewPopup?.contentView?.let { it as? TextView }?.apply { text = ""; contentDescription = "" }; phrasePreviewPopup?.dismiss(); phrasePreviewPopup = null }
    /**
     * Shows a read-only preview of the phrase under the finger in a popup above the keyboard.
     * Nothing shows in private mode, when previews are off, without a resolved text, or with less
     * than 64 dp of room above the view.
     */
    private fun showDragPhrasePreview(slot: Int) {
        clearPhrasePreview(); if (privateMode || !allowPhrasePreview) return
        // Text over 200,000 chars is skipped; otherwise the first 600 chars are kept, and a
        // trailing high surrogate is dropped so no half of a surrogate pair is shown.
        val text = resolvePhrasePreview?.invoke(slot)?.takeIf { it.length <= 200_000 }?.take(600)?.let { if (it.lastOrNull()?.isHighSurrogate() == true) it.dropLast(1) else it } ?: return
        if (!isAttachedToWindow || windowToken == null) return; val location = IntArray(2); getLocationOnScreen(location); val height = (location[1] - 32 * density).toInt(); if (height < 64 * density) return
        val label = TextView(context).apply { this.text = "Slot ${slot % 9 + 1} · limited preview · Full: Menu → Phrases\n$text"; textSize = 14f; setTextColor(Color.WHITE); setBackgroundColor(Color.rgb(25,38,59)); setPadding((12*density).toInt(), (8*density).toInt(), (12*density).toInt(), (8*density).toInt()); maxLines = 7; ellipsize = TextUtils.TruncateAt.END; contentDescription = "Slot ${slot % 9 + 1} preview. $text. Full view in Menu, Phrases." }
        // Popup height is the space above the view less 32 dp, capped at 160 dp. It takes no
        // touches and needs no input method, so the keyboard keeps the gesture.
        val popup = PopupWindow(label, width.coerceAtLeast(1), min(height, (160*density).toInt()), false).apply { isTouchable = false; isOutsideTouchable = false; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED }
        // Showing can throw when the window is going away; the popup is then dismissed and not
        // kept.
        try { popup.showAtLocation(this, Gravity.TOP or Gravity.LEFT, location[0], location[1] - popup.height); phrasePreviewPopup = popup; announceForAccessibility(label.contentDescription) } catch (_: RuntimeException) { popup.dismiss() }
    }
    /**
     * Dismisses the previous popup menu before making a new one, so at most one menu is open.
     */
    private fun popup(): PopupMenu { activePopup?.dismiss(); return PopupMenu(context, this).also { activePopup = it } }

    /**
     * Restarts a 3 s timer for the current slot. When it fires it still needs the same generation,
     * pointer and gesture object, and gesture.edit must return an edit. The pointer's state is
     * then dropped and the editor opened for that phrase index.
     */
    private fun schedulePhraseEditor(pointer: Int, gesture: QuickPhraseGesture) {
        phraseEditorTimer?.let(handler::removeCallbacks)
        val generation = commitGeneration
        val timer = Runnable {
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

    /**
     * Builds a weight-600 face from keyboardTypeface on API 28 and newer, or a bold face before
     * that. The build happens only when keyboardTypeface has changed since the last build.
     */
    private fun applyMainLetterWeight() {
        if (mainLetterTypefaceBase !== keyboardTypeface) { mainLetterTypefaceBase = keyboardTypeface; mainLetterTypeface = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) Typeface.create(keyboardTypeface, 600, false) else Typeface.create(keyboardTypeface, Typeface.BOLD) }
        paint.typeface = mainLetterTypeface; paint.isFakeBoldText = false
    }
    /**
     * Switches the shared paint between the regular and a cached bold face; fake bold is turned
     * off so the face's own weight is used.
     */
    private fun applyGlyphWeight(emphasized: Boolean) {
        if (emphasized && boldTypefaceBase !== keyboardTypeface) { boldTypefaceBase = keyboardTypeface; boldKeyboardTypeface = Typeface.create(keyboardTypeface, Typeface.BOLD) }
        paint.typeface = if (emphasized) boldKeyboardTypeface else keyboardTypeface; paint.isFakeBoldText = false
    }

    /**
     * One daemon thread with a one-slot queue. DiscardOldestPolicy drops a waiting job when a
     * newer one arrives, so only the latest request waits.
     */
    private fun newAssetWorker() = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1), { Thread(it, "SpeedVisualAssets").apply { isDaemon = true } }, ThreadPoolExecutor.DiscardOldestPolicy())

    /**
     * Bundled font for a few scripts; null means the family chosen in the appearance settings is
     * used.
     */
    private fun scriptFontName() = when (script.script) { "Arab" -> "NotoSansArabic-Regular.ttf"; "Hebr" -> "NotoSansHebrew-Regular.ttf"; "Deva" -> "NotoSansDevanagari-Regular.ttf"; else -> null }
    /**
     * Uses the script font only if it is already in fontCache; otherwise it falls back to the
     * chosen family until the worker loads the font and publishes it.
     */
    private fun loadScriptFont() {
        textDirection = if (script.rightToLeft) TEXT_DIRECTION_RTL else TEXT_DIRECTION_LTR
        val font = scriptFontName()
        keyboardTypeface = font?.let(fontCache::get) ?: when (profile.appearance.fontFamily) { "serif" -> Typeface.SERIF; "mono" -> Typeface.MONOSPACE; "sans" -> Typeface.SANS_SERIF; else -> Typeface.DEFAULT }
    }
    /**
     * Starts a new asset generation, resets the background when the image name changed, and queues
     * one background job for whatever is still missing. The job is skipped when detached, when the
     * worker is shut down, or when nothing needs loading.
     */
    private fun loadAppearanceAssets() {
        val generation = ++assetGeneration; val image = profile.appearance.backgroundImage; val font = scriptFontName()
        val loadImage = image.isNotEmpty() && (image != loadedImageName || backgroundBitmap == null)
        if (image != loadedImageName) { backgroundBitmap = null; loadedImageName = "" }
        // Reads the system sound-effects switch; a failed read counts as enabled.
        feedbackAllowed = runCatching { Settings.System.getInt(context.contentResolver, Settings.System.SOUND_EFFECTS_ENABLED, 1) != 0 }.getOrDefault(true)
        val loadSound = settings.options.sound && feedbackAllowed && isSoundEffectsEnabled && soundPool == null
        val app = context.applicationContext
        if (assetWorker.isShutdown || !isAttachedToWindow) return
        // Drops any job still waiting, since its generation is now stale.
        assetWorker.queue.clear()
        if (!loadImage && (font == null || fontCache.containsKey(font)) && !loadSound) return
        assetWorker.execute { loadAssetsInBackground(generation, font, app, loadImage, image, loadSound) }
    }

    /**
     * Runs on the asset worker. It checks the generation between steps so a superseded job stops
     * early, loads font, image and sound, then posts the result to the UI thread.
     */
    private fun loadAssetsInBackground(
        generation: Long, font: String?, app: Context, needsImage: Boolean,
        name: String, needsSound: Boolean,
    ) {
        if (generation != assetGeneration) return
        val face = font?.let { fontName ->
            fontCache[fontName] ?: try {
                Typeface.createFromAsset(app.assets, "fonts/$fontName").also { fontCache[fontName] = it }
            } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
        }
        if (generation != assetGeneration) return
        // Bounds are read first, then the image is decoded with a power-of-two sample size. Errors
        // and out-of-memory give no bitmap.
        val bitmap = if (needsImage) try {
            val f = File(app.filesDir, name)
            // Only files between 1 byte and 8 MiB are decoded.
            if (f.length() !in 1L..8388608L) null else {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.path, options)
                // Halve the decoded size until the longest edge is at most 1600 px.
                var sample = 1
                // For a 5000 x 3000 image: 5000 > 1600 gives sample 2; 2500 > 1600 gives 4; 1250
                // stops, so it decodes at about 1250 x 750.
                while (max(options.outWidth, options.outHeight) / sample > 1600) sample *= 2
                BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null } else null
        // A bitmap from a superseded job is recycled at once instead of being published.
        if (generation != assetGeneration) {
            bitmap?.recycle()
            return
        }
        // soundPool is shared by all instances, so creation is guarded by a shared lock and
        // rechecked inside it.
        if (needsSound) synchronized(fontCache) {
            if (soundPool == null && generation == assetGeneration) {
                var pool: SoundPool? = null
                try {
                    val created = SoundPool.Builder()
                        .setMaxStreams(3).setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build()
                    pool = created
                    // Only sounds that finish loading with status 0 are recorded; feedback plays
                    // only ids in soundsLoaded.
                    created.setOnLoadCompleteListener { _, id, status -> if (status == 0) soundsLoaded.add(id) }
                    for (style in listOf("click", "navigation", "return")) {
                        // A missing sound asset skips that style; the others still load.
                        val descriptor = try { app.assets.openFd("audio/$style.wav") } catch (_: Exception) { continue }
                        descriptor.use { soundIds[style] = created.load(it, 1) }
                    }
                    soundPool = created
                } catch (_: Exception) {
                    // A failed build releases the partly made pool and leaves soundPool null, so a
                    // later call can try again.
                    pool?.release()
                } catch (_: OutOfMemoryError) {
                    pool?.release()
                }
            }
        }
        // Hands the results back to the UI thread, where publishAssets checks the generation once
        // more.
        post { publishAssets(generation, face, needsImage, bitmap, name) }
    }

    /**
     * Keeps the results only if no newer load started and the view is still attached; otherwise
     * the bitmap is recycled. A null face keeps the current typeface.
     */
    private fun publishAssets(generation: Long, face: Typeface?, needsImage: Boolean, bitmap: Bitmap?, name: String) {
        if (generation == assetGeneration && isAttachedToWindow) {
            if (face != null) keyboardTypeface = face
            if (needsImage) {
                backgroundBitmap = bitmap
                loadedImageName = if (bitmap != null) name else ""
            }
            invalidate()
        } else bitmap?.recycle()
    }

    /**
     * Detach shuts the worker down, so a new one is made before fonts and assets are reloaded.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (assetWorker.isShutdown) assetWorker = newAssetWorker()
        loadScriptFont()
        loadAppearanceAssets()
    }

    /**
     * Maps the feedback type to a sound name and a 0..100 volume. It returns without sound when
     * sound is off, the style is "off", the volume is 0, or the sound is not loaded. Volume 40
     * plays at 0.4.
     */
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
        soundPool?.play(id, level / 100f, level / 100f, 1, 0, 1f)
    }

    /**
     * Plays the configured error sound, subject to the same checks as other feedback.
     */
    fun playErrorFeedback() = feedback("error")

    /**
     * Checks the value, drops gestures in flight, then derives symbols, locale, fonts, assets and
     * key rectangles from the new profile. The order matters: profile-dependent reads must come
     * after settings is replaced.
     */
    fun applySettings(value: AppSettings) {
        value.validate()
        cancelAll()
        settings = value
        symbols = profile.appearance.showSymbols
        locale = Locale.forLanguageTag(profile.layoutTag)
        loadScriptFont()
        loadAppearanceAssets()
        requestLayout(); rebuildBounds(width, height); invalidate()
    }

    /**
     * Applies locally first, then tells the host, so the host sees settings this view already
     * uses.
     */
    private fun change(value: AppSettings) { applySettings(value); onSettingsChanged?.invoke(value) }

    /**
     * Uses the navigation-bar bottom inset, through the typed API on 30+ and the deprecated field
     * before that. While a resize pointer is down, bounds are rebuilt without cancelling it.
     */
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        val bottom = if (Build.VERSION.SDK_INT >= 30)
            insets.getInsets(WindowInsets.Type.navigationBars()).bottom
        else @Suppress("DEPRECATION") insets.systemWindowInsetBottom
        if (bottom != bottomInset) {
            bottomInset = bottom
            requestLayout()
            rebuildBounds(width, height, resizePointer == null)
        }
        return insets
    }

    /**
     * Height = (heightDp + bottomDp) * density + inset, capped by the parent's size unless the
     * spec is unspecified. For 250 + 10 dp at density 2 with a 48 px inset: 520 + 48 = 568 px.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val desired = ((geometry.heightDp + geometry.bottomDp) * density).toInt() + bottomInset
        val maximum = if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED)
            desired else MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), min(desired, maximum))
    }
    /**
     * Size changes keep a resize pointer alive. An armed selection is kept only when no scrub has
     * started and no trace is live.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) =
        rebuildBounds(w, h, resizePointer == null,
            scrubPointer == null && scrubConsumed.isEmpty() && traces.isEmpty())
    /**
     * Rotation and other changes cancel everything first, because saved geometry differs by
     * orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        cancelAll(); super.onConfigurationChanged(newConfig); requestLayout(); rebuildBounds(width, height)
    }

    /**
     * Rebuilds key rectangles and grid modes from KeyboardGeometry. It does nothing at zero size.
     * By default pointers are cancelled, since their traces point at old rectangles.
     */
    private fun rebuildBounds(
        w: Int, h: Int, cancelPointers: Boolean = true,
        preserveArmedSelection: Boolean = false,
    ) {
        if (w <= 0 || h <= 0) return
        if (cancelPointers) cancelAll(preserveArmedSelection)
        bounds.clear(); gridNumeric.clear()
        val layout = KeyboardGeometry.build(
            w.toFloat(), h.toFloat(), density, KeyboardGeometry.headerInset(density, settings.options.zoom),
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

    /**
     * Returns the view to idle: ends scrub, safe delete, resize, popups, phrase timers, traces and
     * hold timers, and bumps commitGeneration so queued releases and captured callbacks are void.
     * With preserveArmedSelection set, the scrub host is not aborted while no scrub is in
     * progress.
     */
    fun cancelAll(preserveArmedSelection: Boolean = false) {
        copyIntentBlocked.clear()
        clearPhrasePreview()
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
        // Dropping a resize preview changes the geometry used, so layout is requested again.
        if (resized) requestLayout()
        activePopup?.dismiss(); activePopup = null
        phraseEditorTimer?.let(handler::removeCallbacks); phraseEditorTimer = null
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

    /**
     * Bumping assetGeneration and shutting the worker down makes any background job drop its
     * result.
     */
    override fun onDetachedFromWindow() {
        stopPracticeReplay(); cancelAll(); displayActions.clear()
        assetGeneration += 1
        assetWorker.queue.clear(); assetWorker.shutdownNow(); backgroundBitmap = null
        loadedImageName = ""
        super.onDetachedFromWindow()
    }
    /**
     * Hiding the window or losing focus cancels all gestures, so no release fires into a window
     * that is gone.
     */
    override fun onWindowVisibilityChanged(v: Int) {
        super.onWindowVisibilityChanged(v); if (v != VISIBLE) cancelAll()
    }
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus); if (!hasWindowFocus) cancelAll()
    }
    /**
     * Slot 10 return shortcuts are allowed only outside zoom and only when neither DRAG_S nor
     * RETURN_S is overridden there.
     */
    private fun clipboardReturnAllowed(id: Int): Boolean =
        id % 100 == 10 && !settings.options.zoom && listOf("DRAG_S", "RETURN_S")
            .none { Profile.mappingSlot(10, it, isNumeric(id)) in profile.overrides }


    /**
     * Copy shortcuts on slot 10 need no zoom, no overrides on the four N and NW slots, and the
     * default COPY, SELECT_COPY_ALL and SELECT_CUT_ALL bindings.
     */
    private fun copyShortcutsAllowed(id: Int): Boolean {
        val local = id % 100
        if (local != 10 || settings.options.zoom) return false
        val unbound = listOf("DRAG_N", "RETURN_N", "DRAG_NW", "RETURN_NW").all {
            Profile.mappingSlot(10, it, isNumeric(id)) !in profile.overrides
        }
        return unbound && action(id, Gesture.Drag(Direction.N)) == Action.Control(Command.COPY) &&
            action(id, Gesture.Return(Direction.N)) ==
            Action.Control(Command.SELECT_COPY_ALL) &&
            action(id, Gesture.Drag(Direction.NW)) ==
            Action.Control(Command.SELECT_CUT_ALL)
    }
    /**
     * Grid mode comes from the id's hundreds part; 205 looks up grid 2.
     */
    internal fun isNumeric(id: Int) = gridNumeric[id / 100] ?: numeric
    /**
     * Open circles are allowed on letter slots 0..8 and slot 10 outside zoom, unless either circle
     * direction is overridden for that slot.
     */
    private fun allowsOpenCircle(id: Int): Boolean {
        val local = id % 100; if (settings.options.zoom || local !in 0..8 && local != 10) return false
        return listOf("CIRCLE_CW", "CIRCLE_CCW").all { Profile.mappingSlot(local, it, isNumeric(id)) !in profile.overrides }
    }

    /**
     * Resolves afresh from current settings for real output; slot and grid mode are split from the
     * id.
     */
    internal fun action(id: Int, gesture: Gesture): Action =
        ConfiguredLayout.resolve(id % 100, gesture, isNumeric(id), settings, locale, resolveMacro, symbols)

    /**
     * Same inputs as action() but through the drawing cache, used by onDraw and hint checks.
     */
    private fun displayAction(id: Int, gesture: Gesture): Action =
        displayActions.resolve(id % 100, gesture, isNumeric(id), settings, locale, symbols, resolveMacro)

    /**
     * For a circle or return on a letter, LetterGestureCase may give exact-case text. That text
     * goes to onExactCaseText with haptics and sound, bypassing output; otherwise the action goes
     * through output.
     */
    private fun gestureOutput(
        id: Int,
        gesture: Gesture,
        action: Action,
        kind: String = "gesture",
        physicalSpace: Boolean = false,
    ) {
        val exactCaseText =
            LetterGestureCase.circleText(
                id % 100,
                isNumeric(id),
                gesture,
                settings,
                uppercaseLegends,
                locale,
            ) ?: LetterGestureCase.returnText(
                id % 100,
                isNumeric(id),
                gesture,
                settings,
                uppercaseLegends,
                locale,
            )
        if (exactCaseText != null && onExactCaseText != null) {
            if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            feedback(kind)
            onExactCaseText?.invoke(exactCaseText)
        } else {
            output(action, kind, physicalSpace)
        }
    }

    /**
     * With a selection active, Space arrow commands move a selection edge: a trace starting left
     * of the key centre moves the start, one starting at or right of it moves the end. Other
     * commands are returned unchanged.
     */
    internal fun selectionAction(trace: GestureTrace, action: Action): Action {
        if (!selectionActive || trace.key % 100 != 13 || action !is Action.Control) return action
        val bounds = bounds[trace.key] ?: return action
        val first = trace.firstPoint.x < bounds.centerX()
        return Action.Control(when (action.command) {
            Command.LEFT -> if (first) Command.SELECTION_START_LEFT else Command.SELECTION_END_LEFT
            Command.RIGHT -> if (first) Command.SELECTION_START_RIGHT else Command.SELECTION_END_RIGHT
            Command.WORD_LEFT -> if (first) Command.SELECTION_START_WORD_LEFT else Command.SELECTION_END_WORD_LEFT
            Command.WORD_RIGHT -> if (first) Command.SELECTION_START_WORD_RIGHT else Command.SELECTION_END_WORD_RIGHT
            else -> return action
        })
    }
    /**
     * Maps the gesture to its override slot name to find the binding. In private mode
     * PrivateBindingLabel may redact by kind; otherwise the action is cased and labelled.
     * precomputed avoids resolving twice.
     */
    private fun actionLabel(id: Int, gesture: Gesture, precomputed: Action? = null): String {
        val direction = when (gesture) {
                    Gesture.Tap -> "TAP"; Gesture.Hold -> "HOLD"
                    is Gesture.Drag -> "DRAG_${gesture.direction}"
                    is Gesture.Return -> "RETURN_${gesture.direction}"
                    is Gesture.Circle -> if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW"
                    Gesture.Cancel -> ""
                }
        val binding = profile.overrides[Profile.mappingSlot(id % 100, direction, isNumeric(id))]
        return PrivateBindingLabel.redacted(privateMode, binding?.kind) ?: label(
            LegendCase.display(precomputed ?: action(id, gesture), uppercaseLegends, locale, binding?.kind),
        )
    }
    /**
     * The NUMERIC toggle on slot 10 reads ABC or 123 from that key's own grid mode, not from the
     * numeric property.
     */
    private fun keyLabel(id: Int, precomputedTap: Action? = null): String =
        if (id % 100 == 10 && (precomputedTap ?: action(id, Gesture.Tap)) ==
            Action.Control(Command.NUMERIC)
        ) {
            if (isNumeric(id)) "ABC" else "123"
        } else {
            actionLabel(id, Gesture.Tap, precomputedTap)
        }
    /**
     * Text actions show their text, control actions a localised name. Commands without an entry
     * show their name in lower case with spaces: DELETE_FORWARD becomes "delete forward".
     */
    private fun label(action: Action): String = when (action) {
        is Action.Text -> action.value
        is Action.Control -> InterfaceText.text(context, when (action.command) {
            Command.LEFT -> "←"; Command.RIGHT -> "→"
            Command.AI_ACCOUNT -> "AI Upgrade"; Command.SETTINGS -> "Settings"
            Command.AI_WRITE -> "AI Write"; Command.SYMBOLS -> "Symbols"
            Command.GAMES -> "Games"; Command.CALCULATOR -> "Calculator"
            Command.CALENDAR -> "Calendar"; Command.LEARN_SPEED -> "Learn Speed"
            Command.PHRASES -> "Phrases"; Command.MACROS -> "Macros"
            Command.REMINDERS -> "Reminders"; Command.NOTEPAD -> "Notepad"
            Command.SELECT_ALL_TO_NOTEPAD -> "Save all to Notepad"
            Command.SELECT_COPY_ALL -> "Copy all"
            Command.SELECT_CUT_ALL -> "Cut all"
            Command.INPUT_METHOD_PICKER -> "Choose keyboard"
            Command.HIDE_KEYBOARD -> "Hide keyboard"
            Command.MENU -> "Menu"; Command.NUMERIC -> if (numeric) "ABC" else "123"
            Command.DELETE_ALL -> "Delete all text"
            Command.BACKSPACE -> "⌫"; Command.ENTER, Command.NEWLINE -> "↵"
            Command.SPACE -> "Space"; Command.UP -> "↑"; Command.DOWN -> "↓"
            Command.SHIFT -> "⇧"; Command.LOWERCASE -> "⇩"; Command.COMPOSE -> "◌"
            Command.TAB -> "⇥"
            else -> action.command.name.lowercase().replace('_', ' ')
        })
        Action.None -> ""
    }

    private fun aiHintLabel(): String = InterfaceText.text(context, "AI Upgrade ↗")

    /**
     * Eleven sp, capped at 18% of the inner height, then scaled by 0.8. At scaledDensity 2 and 100
     * px height: min(22, 18) * 0.8 = 14.4 px.
     */
    private fun aiHintFontSize(inner: RectF): Float =
        (resources.displayMetrics.scaledDensity * 11f).coerceAtMost(inner.height() * 0.18f) * 0.80f

    /**
     * The pill sits in the Space key's top right corner. It exists only on slot 13 when modifiers
     * show, blank and armed selection are off, no phrase is being picked, and the NE drag opens
     * AI_ACCOUNT.
     */
    private fun aiSpaceHintRect(id: Int): RectF? {
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        val appearance = AppearanceThemes.resolve(profile.appearance, dark)
        if (id % 100 != 13 || selectionModeArmed || settings.options.blank ||
            !appearance.showModifiers ||
            phrasePointer != null ||
            displayAction(id, Gesture.Drag(Direction.NE)) !=
            Action.Control(Command.AI_ACCOUNT)
        ) {
            return null
        }
        val bounds = bounds[id] ?: return null
        val inset = RectF(bounds)
        val inset0 = (appearance.gapDp * density).coerceAtMost(minOf(bounds.width(), bounds.height()) * 0.12f)
        inset.inset(inset0, inset0)
        aiHintMeasure.typeface = keyboardTypeface
        aiHintMeasure.textSize = aiHintFontSize(inset)
        val label = aiHintLabel()
        val textBounds = Rect()
        aiHintMeasure.getTextBounds(label, 0, label.length, textBounds)
        // Uses the larger of advance and ink width, so glyphs that overhang still fit inside the
        // pill.
        val widthValue = maxOf(aiHintMeasure.measureText(label), textBounds.width().toFloat())
        // Pill width is text plus 6.4 dp padding, capped at 60% of the inner width. Its height is
        // 22% of the inner height, starting 3.5% below the top.
        val pillWidth = (density * 8f * 0.80f + widthValue).coerceAtMost(inset.width() * 0.60f)
        val inset1 = inset.right - inset.width() * 0.005f
        val top = inset.top + inset.height() * 0.035f
        return RectF(inset1 - pillWidth, top, inset1, top + inset.height() * 0.275f * 0.80f)
    }

    /**
     * On Space, tells AiUpgradeHitPolicy whether the pill exists, whether the trace started and
     * ended inside it, and whether TAP or DRAG_NE are overridden, so the policy can swap the
     * action.
     */
    private fun spaceAreaAction(trace: GestureTrace, gesture: Gesture, action: Action): Action {
        if (trace.key % 100 != 13) return action
        val hint = aiSpaceHintRect(trace.key)
        val first = trace.firstPoint
        val last = trace.lastPoint
        return AiUpgradeHitPolicy.resolve(
            gesture, action,
            hint != null,
            hint?.contains(first.x, first.y) == true,
            hint?.contains(last.x, last.y) == true,
            Profile.mappingSlot(13, "TAP", isNumeric(trace.key)) in profile.overrides,
            Profile.mappingSlot(13, "DRAG_NE", isNumeric(trace.key)) in profile.overrides,
        )
    }
    /**
     * Dispatches one action. HIDE_KEYBOARD goes to onHideKeyboard, None plays only error feedback,
     * NUMERIC in a swappable arrangement and BLANK change settings, and everything else gets
     * haptics and sound and then is emitted.
     */
    internal fun output(action: Action, kind: String = "gesture", physicalSpace: Boolean = false) {
        if (action == Action.Control(Command.HIDE_KEYBOARD)) {
            if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            feedback(kind)
            onHideKeyboard?.invoke()
            return
        }
        if (action == Action.None) { if (kind == "error") feedback(kind); return }
        // Reads as "letters-numbers" OR (split AND splitNumbers); only then does NUMERIC flip
        // wideSwapped instead of being emitted.
        if (action == Action.Control(Command.NUMERIC) && !settings.options.zoom &&
            (settings.options.arrangement == "letters-numbers" ||
                settings.options.arrangement == "split" && settings.options.splitNumbers)
        ) {
            change(
                settings.copy(
                    options = settings.options.copy(
                        wideSwapped = !swapped,
                    ),
                ),
            )
            return
        }
        // The BLANK key toggles the blank keyboard.
        if (action == Action.Control(Command.BLANK)) {
            change(
                settings.copy(
                    options = settings.options.copy(blank = !settings.options.blank),
                ),
            )
            return
        }
        if (settings.options.haptics) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        feedback(kind)
        if (physicalSpace && action == Action.Control(Command.SPACE) &&
            onPhysicalSpaceTap != null
        ) {
            onPhysicalSpaceTap?.invoke()
        } else {
            emit(action)
        }
    }
    /**
     * Names the profile, or "Private" in private mode. When the active locale's language differs
     * from the layout tag's, the language code is added. trim drops the trailing space left by an
     * empty caseLabel.
     */
    private fun persistentStatus(): String {
        val scope = if (privateMode) InterfaceText.text(context, "Private")
            else if (locale.language != Locale.forLanguageTag(profile.layoutTag).language) "${locale.language.uppercase(Locale.ROOT)} locale · ${profile.name}" else profile.name
        return "Speed · $scope $caseLabel${if (profile.gestures.inwardLetterBias) InterfaceText.text(context, " · inward bias") else ""}".trim()
    }
    /**
     * Among Space keys (slot 13), the one furthest left; it carries the status text.
     */
    private fun leftSpaceId(): Int? = bounds.entries.filter { it.key % 100 == 13 }
        .minByOrNull { it.value.left }?.key

    /**
     * Paints in layers: background colour and image, pattern, each key with labels and icons,
     * gesture traces, touch dots, practice cue, then the status band on top.
     */
    override fun onDraw(canvas: Canvas) {
        applyGlyphWeight(emphasized = false)
        val app = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val ap = AppearanceThemes.resolve(profile.appearance, app)
        val dark = AppearanceThemes.isDark(profile.appearance, app)
        val bg = Color.parseColor(ap.background); val key = Color.parseColor(ap.key); val label = Color.parseColor(ap.label)
        val border = Color.parseColor(ap.border); val accent = Color.parseColor(ap.accent); val modifier = Color.parseColor(ap.modifier)
        val secondary = Color.parseColor(ap.secondary); val symbol = Color.parseColor(ap.symbol)
        // Keeps the theme background's RGB and replaces its alpha with the opacity percent: 80%
        // gives 204, so 0xCC in the top byte.
        canvas.drawColor((bg and 0x00FFFFFF) or (ap.backgroundOpacity * 255 / 100 shl 24))
        backgroundBitmap?.let {
            paint.alpha = ap.backgroundOpacity * 255 / 100
            backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawBitmap(it, null, backgroundRect, paint)
            paint.alpha = 255
        }
        if (ap.pattern != "none") {
            paint.color = border; paint.strokeWidth = density
            var y = KeyboardGeometry.headerInset(density, settings.options.zoom)
            // Draws a line, or a row of dots 16 dp apart, every 16 dp from the header inset down.
            while (y < height) { if (ap.pattern == "lines") canvas.drawLine(0f, y, width.toFloat(), y, paint) else { var x = 8 * density; while (x < width) { canvas.drawCircle(x, y, density, paint); x += 16 * density } }; y += 16 * density }
        }
        paint.color = if (ap.customColors || !dark && ap.theme != Theme.HIGH_CONTRAST && !ap.highContrast) Color.parseColor(
            ap.modifier,
        ) else Color.WHITE
        paint.textSize = 12f * density; paint.textAlign = Paint.Align.LEFT
        // Only the first repeating action is described, even with several repeating pointers.
        val repeat = repeatActions.values.firstOrNull()
        val repeatStatus = if (repeat is Action.Control) when (repeat.command) { Command.BACKSPACE -> "Deleting previous grapheme"; Command.DELETE_FORWARD -> "Deleting next grapheme"; Command.DELETE_PREVIOUS_WORD -> "Deleting previous word"; Command.DELETE_NEXT_WORD -> "Deleting next word"; else -> "Moving cursor / selection" } else ""
        val safeStatus = safeDeleteStatus() ?: scrubStatus()
        // Band priority: safe delete, then scrub, then a repeating action, then the menu preview,
        // then the phrase hint.
        val status = safeStatus ?: repeatStatus.ifEmpty { preview.ifEmpty { if (phrasePointer != null) "Choose a phrase · leave grid to cancel" else "" } }
        val aiSpace = leftSpaceId()
        bounds.forEach { (id, r) ->
            val p = id % 100
            // Slot 16 is drawn only as "Exit Zoom" text near the top, with no key body.
            if (p == 16) { applyGlyphWeight(emphasized = false); paint.color = label; paint.textAlign = Paint.Align.CENTER; paint.textSize = 13 * density; canvas.drawText("Exit Zoom", r.centerX(), 18 * density, paint); return@forEach }
            // Accessibility focus and the current phrase slot fill the key with the accent colour.
            paint.color = if (id == accessibilityFocus) accent else if (phrasePointer != null && phraseSlot == p) accent else key
            if (selectionModeArmed && p == 13 && id != accessibilityFocus) paint.color = KeyboardIndicators.selectionTint(paint.color)
            // Key gap, capped at 12% of the key's shorter side, so tiny keys keep some body.
            keyInsetRect.set(r); val inset = minOf(ap.gapDp * density, minOf(r.width(), r.height()) * 0.12f); keyInsetRect.inset(inset, inset)
            canvas.drawRoundRect(keyInsetRect, ap.radiusDp * density, ap.radiusDp * density, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = density; paint.color = border; canvas.drawRoundRect(keyInsetRect, ap.radiusDp * density, ap.radiusDp * density, paint); paint.style = Paint.Style.FILL
            paint.color = label; paint.alpha = ap.labelOpacity * 255 / 100; paint.textAlign = Paint.Align.CENTER
            val tap = displayAction(id, Gesture.Tap)
            // Letters on slots 0..8 and digits on 0..8 or 14 are emphasised, but not while a
            // phrase is being picked.
            val emphasizedPrimary = (p < 9 && phrasePointer == null && KeyTypography.isLetter(tap)) ||
                ((p < 9 || p == 14) && phrasePointer == null && KeyTypography.isDigit(tap))
            applyGlyphWeight(emphasizedPrimary)
            val archivoVowel = p < 9 && phrasePointer == null && KeyTypography.isLetter(tap)
            // Letters and NUMERIC or BACKSPACE taps use the weight-600 face instead of plain bold.
            if (archivoVowel || phrasePointer == null && tap is Action.Control && tap.command in listOf(Command.NUMERIC, Command.BACKSPACE)) applyMainLetterWeight()
            // Perimeter legends show only when at least one drag on the key has a visible action.
            val hasLegend = (p < 9 || p == 10 || (p == 14 && isNumeric(id))) && !settings.options.blank && phrasePointer == null && dragGestures.any { gesture ->
                LegendVisibility.visible(
                    displayAction(id, gesture), ap, symbols,
                )
            }
            // Non-emphasised utility keys (slot 9 and up) start at 16 sp; the rest use the theme
            // text size, adjusted by KeyTypography.
            val primarySp = KeyTypography.primarySp(if (p >= 9 && !emphasizedPrimary) 16f else ap.textSizeSp.toFloat(), emphasizedPrimary)
            paint.textSize = min(resources.displayMetrics.scaledDensity * primarySp, KeyboardGeometry.primaryLimit(keyInsetRect.width(), keyInsetRect.height(), hasLegend, emphasizedPrimary))
            canvas.save(); canvas.clipRect(keyInsetRect)
            val text = when {
                // While picking a phrase, slots 0..8 show the phrase label or its first 14 chars.
                // In private mode, or with previews off, they show only "Phrase n".
                phrasePointer != null && p < 9 -> settings.phrases[phraseBank + p].let { if (privateMode || !allowPhrasePreview) "Phrase ${p + 1}" else it.label.ifBlank { it.text.take(14) } }
                else -> keyLabel(id, tap)
            }
            // The primary label may fill 52% of the key width when legends surround it, else 88%.
            // A 60 px label against a 40 px limit is scaled by 2/3.
            val primaryWidth = keyInsetRect.width() * (if (hasLegend) 0.52f else 0.88f)
            if (paint.measureText(text) > primaryWidth) paint.textSize *= primaryWidth / paint.measureText(text)
            // In blank mode a small ring marks the centre key (slot 4) when the theme asks for it.
            if (settings.options.blank && ap.blankCenterMarker && p == 4) { paint.style = Paint.Style.STROKE; paint.strokeWidth = density; canvas.drawCircle(r.centerX(), r.centerY(), 3 * density, paint); paint.style = Paint.Style.FILL }
            if (phrasePointer != null && p < 9 && !privateMode && allowPhrasePreview) drawPhraseIcon(canvas, settings.phrases[phraseBank + p].icon, r.left + 14 * density, r.top + 14 * density, 8 * density)
            // Blank mode hides primary labels on letter slots 0..8 unless a phrase is being
            // picked.
            if (!settings.options.blank || p >= 9 || phrasePointer != null) {
                if (KeyboardIndicators.shift(tap, shiftIndicatorMode)) drawActiveShift(canvas, keyInsetRect, KeyboardGeometry.centerBand(keyInsetRect.width(), keyInsetRect.height(), hasLegend))
                else if (tap == Action.Control(Command.HIDE_KEYBOARD)) drawPointingHand(canvas, r.centerX() + keyInsetRect.width() * 0.12f, r.centerY(), min(20 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.28f), paint)
                else if (tap == Action.Control(Command.ENTER)) drawEnterIcon(canvas, r.centerX(), r.centerY(), min(20 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.28f), paint)
                else if (aiSpace == id) drawFittedInk(canvas, text, keyInsetRect, Box(keyInsetRect.width() * 0.08f, keyInsetRect.height() * 0.36f, keyInsetRect.width() * 0.92f, keyInsetRect.height() * 0.94f))
                else if (emphasizedPrimary) drawFittedInk(canvas, text, keyInsetRect, KeyboardGeometry.centerBand(keyInsetRect.width(), keyInsetRect.height(), hasLegend)) else canvas.drawText(text, r.centerX(), r.centerY() + paint.textSize * 0.33f, paint)
            }
            // Slot 9 shows a "Menu" hint and a left arrow when its W drag opens the menu.
            if (p == 9 && !settings.options.blank && displayAction(id, Gesture.Drag(Direction.W)) == Action.Control(Command.MENU)) {
                applyGlyphWeight(emphasized = false)
                paint.textSize = min(resources.displayMetrics.scaledDensity * 11f, keyInsetRect.height() * 0.18f); paint.color = modifier; drawFittedInk(canvas, "Menu", keyInsetRect, Box(keyInsetRect.width() * 0.02f, keyInsetRect.height() * 0.35f, keyInsetRect.width() * 0.38f, keyInsetRect.height() * 0.65f))
                menuArrowPaint.set(paint)
                menuArrowPaint.style = Paint.Style.STROKE
                menuArrowPaint.strokeWidth = min(density * 1.0f, keyInsetRect.height() * 0.020f)
                menuArrowPaint.strokeCap = Paint.Cap.ROUND
                menuArrowPaint.strokeJoin = Paint.Join.ROUND
                val start = keyInsetRect.left + keyInsetRect.width() * 0.12f
                val end = keyInsetRect.left + keyInsetRect.width() * 0.28f
                val center = keyInsetRect.top + keyInsetRect.height() * 0.67f
                val headSize = min(keyInsetRect.width() * 0.044f, keyInsetRect.height() * 0.044f)
                // The shaft stops 0.7 head-lengths from the tip, so it ends inside the filled
                // triangle.
                canvas.drawLine(end, center, start + 0.70f * headSize, center, menuArrowPaint)
                menuArrowPath.rewind()
                menuArrowPath.moveTo(start, center)
                menuArrowPath.lineTo(start + headSize, center - headSize)
                menuArrowPath.lineTo(start + headSize, center + headSize)
                menuArrowPath.close()
                menuArrowPaint.style = Paint.Style.FILL
                canvas.drawPath(menuArrowPath, menuArrowPaint)
            }
            val hintRect = aiSpaceHintRect(id)
            // Width from the pill's left edge to the key's right edge, kept clear of the status
            // text.
            val hintReserve = hintRect?.let { keyInsetRect.right - it.left } ?: 0f; if (hintRect != null) {
                val hintLabel = aiHintLabel(); val hintScale = 0.80f
                paint.color = Color.rgb(235, 242, 255); paint.alpha = 255; paint.style = Paint.Style.FILL
                canvas.drawRoundRect(hintRect, 4 * density * hintScale, 4 * density * hintScale, paint)
                applyGlyphWeight(emphasized = false)
                paint.textAlign = Paint.Align.CENTER; paint.color = Color.rgb(34, 87, 219)
                paint.textSize = aiHintFontSize(keyInsetRect)
                val hintPadding = min(4f * density * hintScale, hintRect.width() * 0.10f)
                drawFittedInk(canvas, hintLabel, hintRect, Box(hintPadding, hintRect.height() * 0.09f, hintRect.width() - hintPadding, hintRect.height() * 0.91f))
                paint.alpha = ap.labelOpacity * 255 / 100
            }
            // The leftmost Space key shows the persistent status at its top left, ellipsized to
            // fit the width left after padding, the AI pill and the selection badge.
            if (aiSpace == id) { applyGlyphWeight(emphasized = false); paint.textAlign = Paint.Align.LEFT; paint.textSize = min(resources.displayMetrics.scaledDensity * 11f, keyInsetRect.height() * 0.22f); paint.color = label; paint.alpha = 230; val statusPad = min(6 * density, keyInsetRect.width() * 0.05f); val markReserve = if (selectionModeArmed) min(20 * density, keyInsetRect.width() * 0.18f) else 0f; val textWidth = (keyInsetRect.width() - 2 * statusPad - hintReserve - markReserve).coerceAtLeast(0f); val statusText = persistentStatus(); statusPaint.set(paint); val fitted = TextUtils.ellipsize(statusText, statusPaint, textWidth, TextUtils.TruncateAt.END).toString(); paint.getFontMetrics(statusFontMetrics); canvas.drawText(fitted, keyInsetRect.left + statusPad, keyInsetRect.top + keyInsetRect.height() * 0.04f - statusFontMetrics.top, paint); paint.textAlign = Paint.Align.CENTER; paint.alpha = ap.labelOpacity * 255 / 100 }
            // Slot 12 shortcut icons (emoji face, AI Write, settings) appear only when modifiers
            // show and the matching drag still has its default command.
            if (p == 12 && !settings.options.blank && ap.showModifiers && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.EMOJI)) {
                val iconRadius = min(7 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.105f) * enterShortcutIconScale
                val faceLeft = keyInsetRect.left + keyInsetRect.width() * 0.19f
                val faceTop = keyInsetRect.top + keyInsetRect.height() * 0.21f
                paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; paint.style = Paint.Style.STROKE; paint.strokeWidth = maxOf(density, iconRadius * 0.14f)
                canvas.drawCircle(faceLeft, faceTop, iconRadius, paint)
                canvas.drawArc(faceLeft - iconRadius * 0.53f, faceTop - iconRadius * 0.48f, faceLeft + iconRadius * 0.53f, faceTop + iconRadius * 0.53f, 20f, 140f, false, paint)
                paint.style = Paint.Style.FILL; canvas.drawCircle(faceLeft - iconRadius * 0.32f, faceTop - iconRadius * 0.25f, iconRadius * 0.11f, paint); canvas.drawCircle(faceLeft + iconRadius * 0.32f, faceTop - iconRadius * 0.25f, iconRadius * 0.11f, paint)
            }
            if (p == 12 && !settings.options.blank && ap.showModifiers && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.W)) == Action.Control(Command.AI_WRITE)) {
                paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100
                AiWriteIcon.draw(canvas, keyInsetRect.left + keyInsetRect.width() * 0.14f, keyInsetRect.centerY(), min(9 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.12f) * enterShortcutIconScale, paint)
            }
            if (p == 12 && !settings.options.blank && ap.showModifiers && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.SW)) == Action.Control(Command.SETTINGS)) {
                paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100
                SettingsShortcutIcon.draw(canvas, keyInsetRect.left + keyInsetRect.width() * 0.19f, keyInsetRect.top + keyInsetRect.height() * 0.79f, min(7 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.105f) * enterShortcutIconScale, paint)
            }
            // Undo and redo arrows on slot 11 show only while the NW and NE drags still resolve to
            // UNDO and REDO.
            if (p == 11 && !settings.options.blank && ap.showModifiers && phrasePointer == null) { paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; listOf(Direction.NW to Command.UNDO, Direction.NE to Command.REDO).forEach { (d, c) -> if (displayAction(id, Gesture.Drag(d)) == Action.Control(c)) { paint.textSize = min(resources.displayMetrics.scaledDensity * 15f, keyInsetRect.height() * 0.23f); drawFittedInk(canvas, if (d == Direction.NW) "↶" else "↷", keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) } } }
            if (p == 11 && !settings.options.blank && ap.showModifiers && phrasePointer == null) { paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; listOf(Direction.SW to Command.PHRASES, Direction.SE to Command.MACROS).forEach { (d, c) -> if (displayAction(id, Gesture.Drag(d)) == Action.Control(c)) { drawUtilityLegendIcon(canvas, c, r.centerX() + (if (d == Direction.SW) -1f else 1f) * keyInsetRect.width() * 0.34f, r.centerY() + keyInsetRect.height() * 0.34f, min(5f * 1.0f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) } } }
            if (selectionModeArmed && p == 13) drawSelectionIndicator(canvas, keyInsetRect)
            // The red reminder dot on the key body shows only when perimeter legends are hidden;
            // otherwise drawReminderIcon adds the dot to the legend icon.
            if (remindersDue && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REMINDERS) && (settings.options.blank || !ap.showModifiers)) { paint.color = Color.rgb(208, 42, 48); paint.alpha = 255; canvas.drawCircle(keyInsetRect.right - min(6f * density, keyInsetRect.width() * 0.10f), keyInsetRect.top + min(6f * density, keyInsetRect.height() * 0.10f), min(3 * density, keyInsetRect.height() * 0.05f), paint) }
            // Perimeter legends for each drag direction, placed 34% of the key size from the
            // centre. Known commands get an icon; other labels keep at most 4 chars and shrink to
            // 25% of the key width. Letters and digits are weighted, control text uses the
            // modifier colour, and text with letters uses the secondary colour.
            if ((p < 9 || p == 10 || (p == 14 && isNumeric(id))) && !settings.options.blank && phrasePointer == null) { paint.textSize = ap.legendSizeSp * resources.displayMetrics.scaledDensity; Direction.entries.forEachIndexed { i, d -> legendOffsets[i].let { (dx, dy) -> dragGestures[i].let { gesture -> val action = displayAction(id, gesture); if (LegendVisibility.visible(action, ap, symbols)) { val letter = KeyTypography.isLetter(action); val number = KeyTypography.isDigit(action); applyGlyphWeight(letter || number); paint.textSize = min(KeyTypography.secondarySp(ap.legendSizeSp.toFloat(), primarySp, letter, number) * resources.displayMetrics.scaledDensity, KeyboardGeometry.legendLimit(keyInsetRect.width(), keyInsetRect.height(), letter)); paint.color = when (action) { is Action.Control -> modifier; is Action.Text -> if (action.value.any(Char::isLetter)) secondary else symbol; else -> symbol }; paint.alpha = ap.labelOpacity * 255 / 100; val labelText = KeyTypography.secondaryLabel(action, actionLabel(id, gesture, action)).take(4); if (paint.measureText(labelText) > keyInsetRect.width() * 0.25f) paint.textSize *= keyInsetRect.width() * 0.25f / paint.measureText(labelText); if (action == Action.Control(Command.REMINDERS)) drawReminderIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(7 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.10f), paint) else if (action == Action.Control(Command.LEARN_SPEED)) drawLearnIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action == Action.Control(Command.CALENDAR)) drawCalendarIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action is Action.Control && action.command in listOf(Command.GAMES, Command.CALCULATOR, Command.SYMBOLS)) drawUtilityLegendIcon(canvas, action.command, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action == Action.Control(Command.NOTEPAD)) drawNotepadIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(6f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.09f), paint) else if (KeyboardIndicators.shift(action, shiftIndicatorMode)) drawActiveShift(canvas, keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) else if (p == 10 && d in listOf(Direction.NW, Direction.N, Direction.S, Direction.SW) && action == Action.Control(when (d) { Direction.NW -> Command.SELECT_CUT_ALL; Direction.N -> Command.COPY; Direction.S -> Command.PASTE; else -> Command.VOICE })) drawShortcutIcon(canvas, d, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(8 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.12f), paint) else drawFittedInk(canvas, labelText, keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) } } } } }
            // Restores the clip set for this key and resets the paint, so the next key starts
            // clean.
            canvas.restore(); paint.alpha = 255; applyGlyphWeight(emphasized = false)
        }
        // Traces are skipped with reduced motion. Each draws its last 128 points as one stroked
        // path.
        if (ap.traceEnabled && !settings.options.reduceMotion && ap.traceWidthDp > 0) {
            paint.color = Color.parseColor(ap.trace)
            paint.alpha = ap.traceOpacity * 255 / 100; paint.strokeWidth = ap.traceWidthDp * density
            paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
            traces.values.forEach { trace ->
                val points = trace.recentPoints(128); paint.style = Paint.Style.STROKE; if (points.size > 1) {
                tracePath.rewind()
                tracePath.moveTo(points[0].x, points[0].y)
                for (index in 1 until points.size) tracePath.lineTo(points[index].x, points[index].y)
                canvas.drawPath(tracePath, paint)
            }
                // The endpoint dot is drawn only when touch dots are off, since those already mark
                // the end.
                if (ap.traceEndpoint && !ap.touchDot) points.lastOrNull()?.let { endpoint ->
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(endpoint.x, endpoint.y, max(3f * density, paint.strokeWidth * 0.75f), paint)
                }
            }
            paint.style = Paint.Style.FILL
            paint.strokeCap = Paint.Cap.BUTT
            paint.strokeJoin = Paint.Join.MITER
            paint.alpha = 255
        }
        // Touch dots mark both the first and last point of each live trace.
        if (ap.touchDot) { paint.style = Paint.Style.FILL; paint.color = Color.parseColor(ap.trace); paint.alpha = ap.traceOpacity * 255 / 100; traces.values.forEach { t -> val a = t.firstPoint; val b = t.lastPoint; canvas.drawCircle(a.x, a.y, ap.touchDotSizeDp * density / 2f, paint); canvas.drawCircle(b.x, b.y, ap.touchDotSizeDp * density / 2f, paint) } }
        // Drawn after keys and traces, so the cue sits on top of them.
        drawPracticeCue(canvas, key)
        // The 28 dp status band is dark red for safe delete or scrub text and dark blue otherwise.
        // In zoom it stops 96 dp short of the right edge, leaving the Exit Zoom area clear.
        if (status.isNotEmpty()) { val w = if (settings.options.zoom) (width - 96 * density).coerceAtLeast(0f) else width.toFloat(); canvas.save(); canvas.clipRect(0f, 0f, w, 28 * density); paint.style = Paint.Style.FILL; paint.alpha = 255; paint.isFakeBoldText = false; paint.color = Color.rgb(if (safeStatus != null) 114 else 25, if (safeStatus != null) 22 else 38, if (safeStatus != null) 22 else 59); canvas.drawRect(0f, 0f, w, 28 * density, paint); paint.color = Color.WHITE; paint.textSize = 12f * density; paint.textAlign = Paint.Align.LEFT; statusPaint.set(paint); val fitted = TextUtils.ellipsize(status, statusPaint, (w - 16 * density).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString(); canvas.drawText(fitted, 8 * density, 18 * density, paint); canvas.restore() }
    }


    /**
     * Outline bell with a clapper arc, plus a red dot when reminders are due. Colour, alpha and
     * stroke width are restored afterwards; the style is left as FILL.
     */
    private fun drawReminderIcon(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        p: Paint
    ) {
        val oldColor = p.color
        val oldAlpha = p.alpha
        val oldWidth = p.strokeWidth
        p.style = Paint.Style.STROKE
        p.strokeWidth = max(resources.displayMetrics.density, r * .16f)
        val b = Path().apply {
            moveTo(cx - r * .75f, cy + r * .55f)
            lineTo(cx - r * .55f, cy + r * .25f)
            lineTo(cx - r * .55f, cy - r * .15f)
            cubicTo(
                cx - r * .55f, cy - r * .95f,
                cx + r * .55f, cy - r * .95f,
                cx + r * .55f, cy - r * .15f
            )
            lineTo(cx + r * .55f, cy + r * .25f)
            lineTo(cx + r * .75f, cy + r * .55f)
            close()
        }
        canvas.drawPath(b, p)
        canvas.drawArc(
            cx - r * .24f,
            cy + r * .42f,
            cx + r * .24f,
            cy + r * .95f,
            0f,
            180f,
            false,
            p
        )
        p.style = Paint.Style.FILL
        if (remindersDue) {
            p.color = Color.rgb(208, 42, 48)
            p.alpha = 255
            canvas.drawCircle(cx + r * .67f, cy - r * .70f, r * .29f, p)
        }
        p.color = oldColor
        p.alpha = oldAlpha
        p.strokeWidth = oldWidth
    }

    /**
     * Badge with an up arrow, centred in the given band. Its half-size is 46% of the band's
     * shorter side, clamped between 1 px and 14 dp. LOCKED mode adds two bars under the arrow.
     */
    private fun drawActiveShift(
        canvas: Canvas,
        inset: RectF,
        band: KeyboardGeometry.Box
    ) {
        val p = indicatorPaint
        val x = inset.left + (band.left + band.right) / 2f
        val y = inset.top + (band.top + band.bottom) / 2f
        val r = (min(band.width, band.height) * .46f)
            .coerceAtMost(14f * density)
            .coerceAtLeast(1f)
        p.style = Paint.Style.FILL
        p.color = Color.rgb(6, 34, 55)
        p.alpha = 255
        canvas.drawRoundRect(
            x - r,
            y - r,
            x + r,
            y + r,
            r * .24f,
            r * .24f,
            p
        )
        p.color = Color.rgb(72, 178, 255)
        indicatorPath.rewind()
        indicatorPath.moveTo(x, y - r * .72f)
        indicatorPath.lineTo(x + r * .68f, y - r * .02f)
        indicatorPath.lineTo(x + r * .27f, y - r * .02f)
        indicatorPath.lineTo(x + r * .27f, y + r * .42f)
        indicatorPath.lineTo(x - r * .27f, y + r * .42f)
        indicatorPath.lineTo(x - r * .27f, y - r * .02f)
        indicatorPath.lineTo(x - r * .68f, y - r * .02f)
        indicatorPath.close()
        canvas.drawPath(indicatorPath, p)

        if (shiftIndicatorMode == ShiftIndicatorMode.LOCKED) {
            p.strokeWidth = max(density, r * .12f)
            canvas.drawLine(
                x - r * .50f,
                y + r * .59f,
                x + r * .50f,
                y + r * .59f,
                p
            )
            canvas.drawLine(
                x - r * .50f,
                y + r * .80f,
                x + r * .50f,
                y + r * .80f,
                p
            )
        }
    }

    /**
     * Small badge in the key's top right with an I-beam shape, marking armed selection on Space.
     * Its size is capped at 8 dp, 8% of the width and 15% of the height.
     */
    private fun drawSelectionIndicator(
        canvas: Canvas,
        inset: RectF
    ) {
        val r = min(8f * density, min(inset.width() * .08f, inset.height() * .15f))
            .coerceAtLeast(1f)
        val x = inset.right - r - 3f * density
        val y = inset.top + r + 2f * density
        val p = indicatorPaint
        p.style = Paint.Style.FILL
        p.color = Color.rgb(6, 34, 55)
        p.alpha = 255
        canvas.drawRoundRect(
            x - r,
            y - r,
            x + r,
            y + r,
            r * .25f,
            r * .25f,
            p
        )
        p.style = Paint.Style.STROKE
        p.strokeWidth = max(density, r * .15f)
        p.color = Color.rgb(111, 214, 255)
        canvas.drawLine(x - r * .50f, y - r * .55f, x - r * .50f, y + r * .55f, p)
        canvas.drawLine(x + r * .50f, y - r * .55f, x + r * .50f, y + r * .55f, p)
        canvas.drawLine(x - r * .72f, y - r * .55f, x - r * .28f, y - r * .55f, p)
        canvas.drawLine(x + r * .28f, y + r * .55f, x + r * .72f, y + r * .55f, p)
        canvas.drawLine(x - r * .20f, y, x + r * .20f, y, p)
        p.style = Paint.Style.FILL
    }

    /**
     * True when any tap, hold, drag, return or circle on this key resolves to SHIFT; the
     * accessibility description uses it.
     */
    private fun hasShiftAction(id: Int): Boolean {
        val simple = listOf(Gesture.Tap, Gesture.Hold)
        val directional = Direction.entries.flatMap {
            listOf(Gesture.Drag(it), Gesture.Return(it))
        }
        val circles = listOf(Gesture.Circle(true), Gesture.Circle(false))
        return (simple + directional + circles).any {
            action(
                id,
                it
            ) == Action.Control(Command.SHIFT)
        }
    }


    // Shrinks the text to fit the band and centres its drawn ink, not its advance box.
    private fun drawFittedInk(
        canvas: Canvas,
        text: String,
        inset: RectF,
        band: KeyboardGeometry.Box
    ) {
        if (text.isEmpty()) return
        val ink = inkBounds
        paint.getTextBounds(text, 0, text.length, ink)
        val measured = max(paint.measureText(text), ink.width().toFloat()).coerceAtLeast(1f)
        val height = ink.height().toFloat().coerceAtLeast(1f)
        // Only shrinks: a 120 px wide ink in an 80 px band scales by 2/3, and a text that already
        // fits keeps its size.
        val scale = min(1f, min(band.width / measured, band.height / height))
        paint.textSize *= scale
        // Bounds are measured again after scaling, since the ink offsets used for centring change
        // with size.
        paint.getTextBounds(text, 0, text.length, ink)
        val oldAlign = paint.textAlign
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(
            text,
            inset.left + (band.left + band.right) / 2f - (ink.left + ink.right) / 2f,
            inset.top + (band.top + band.bottom) / 2f - (ink.top + ink.bottom) / 2f,
            paint
        )
        paint.textAlign = oldAlign
    }


    /**
     * Each icon drawer copies the paint before stroking, so the shared paint's style and width are
     * not changed.
     */
    private fun drawPointingHand(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(1.5f * density, r * .10f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x - r * .45f, y + r * .85f)
            lineTo(x - r * .54f, y + r * .24f)
            lineTo(x - r * .85f, y - r * .04f)
            quadTo(x - r * .94f, y - r * .25f, x - r * .73f, y - r * .28f)
            lineTo(x - r * .35f, y - r * .03f)

            lineTo(x - r * .35f, y - r * .87f)
            quadTo(x - r * .35f, y - r * 1.10f, x - r * .13f, y - r * 1.10f)
            quadTo(x + r * .08f, y - r * 1.10f, x + r * .08f, y - r * .87f)
            lineTo(x + r * .08f, y - r * .12f)

            quadTo(x + r * .27f, y - r * .36f, x + r * .42f, y - r * .13f)
            quadTo(x + r * .63f, y - r * .29f, x + r * .73f, y - r * .03f)
            quadTo(x + r * .94f, y - r * .07f, x + r * .91f, y + r * .19f)
            lineTo(x + r * .77f, y + r * .68f)
            lineTo(x + r * .61f, y + r * .85f)
            close()
        }

        c.drawPath(path, q)
    }

    /**
     * Return arrow: a vertical drop on the right, a line to the left, and a two-stroke head at the
     * left end.
     */
    private fun drawEnterIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(2.3f * density, r * .15f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x + r * .80f, y - r * .65f)
            lineTo(x + r * .80f, y + r * .15f)
            lineTo(x - r * .80f, y + r * .15f)

            moveTo(x - r * .30f, y - r * .35f)
            lineTo(x - r * .80f, y + r * .15f)
            lineTo(x - r * .30f, y + r * .65f)
        }

        c.drawPath(path, q)
    }

    /**
     * Open book outline with a spine down the middle.
     */
    private fun drawLearnIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(.8f * density, r * .12f)
            strokeJoin = Paint.Join.ROUND
        }

        val path = Path().apply {
            moveTo(x, y - r * .50f)
            lineTo(x - r * .85f, y - r * .80f)
            lineTo(x - r * .85f, y + r * .65f)
            lineTo(x, y + r * .95f)
            lineTo(x + r * .85f, y + r * .65f)
            lineTo(x + r * .85f, y - r * .80f)
            close()

            moveTo(x, y - r * .50f)
            lineTo(x, y + r * .95f)
        }

        c.drawPath(path, q)
    }

    /**
     * Calendar outline with a header line, two binder tabs and a 3 x 2 grid of dots.
     */
    private fun drawCalendarIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = max(.8f * density, r * .12f)
            strokeCap = Paint.Cap.ROUND
        }

        c.drawRoundRect(
            x - r * .85f,
            y - r * .70f,
            x + r * .85f,
            y + r,
            r * .12f,
            r * .12f,
            q
        )
        c.drawLine(x - r * .85f, y - r * .20f, x + r * .85f, y - r * .20f, q)

        for (dx in listOf(-.40f, .40f)) {
            c.drawLine(x + r * dx, y - r, x + r * dx, y - r * .45f, q)
        }

        q.style = Paint.Style.FILL
        for (dx in listOf(-.40f, 0f, .40f)) {
            for (dy in listOf(.20f, .60f)) {
                c.drawCircle(x + r * dx, y + r * dy, r * .09f, q)
            }
        }
    }

    /**
     * Stroked icons for symbols (heart in a square), calculator, phrases (speech bubble), macros
     * and games (controller). GAMES and SYMBOLS are drawn larger than the base radius.
     */
    private fun drawUtilityLegendIcon(
        c: Canvas,
        command: Command,
        x: Float,
        y: Float,
        baseRadius: Float,
        p: Paint,
    ) {
        val r = when (command) {
            Command.GAMES -> baseRadius * 1.1f
            Command.SYMBOLS -> baseRadius * 1.25f
            else -> baseRadius
        }
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = Math.max(density * 0.7f, r * 0.12f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (command) {
            Command.SYMBOLS -> {
                val left = x - r * 0.695f
                val top = y - r * 0.695f
                val right = x + r * 0.695f
                val bottom = y + r * 0.695f
                c.drawRoundRect(left, top, right, bottom, r * 0.2f, r * 0.2f, q)
                val heart = Path().apply {
                    moveTo(x, y + r * 0.46f)
                    cubicTo(x - r * 0.82f, y - r * 0.05f, x - r * 0.42f, y - r * 0.68f, x, y - r * 0.25f)
                    cubicTo(x + r * 0.42f, y - r * 0.68f, x + r * 0.82f, y - r * 0.05f, x, y + r * 0.46f)
                    close()
                }
                q.style = Paint.Style.FILL
                c.drawPath(heart, q)
                q.style = Paint.Style.STROKE
            }
            Command.CALCULATOR -> {
                c.drawRoundRect(x - r * 0.65f, y - r * 0.9f, x + r * 0.65f, y + r * 0.9f, r * 0.12f, r * 0.12f, q)
                c.drawRect(x - r * 0.4f, y - r * 0.65f, x + r * 0.4f, y - r * 0.25f, q)
                q.style = Paint.Style.FILL
                for (dx in listOf(-0.35f, 0f, 0.35f)) for (dy in listOf(0.15f, 0.55f)) c.drawCircle(x + r * dx, y + r * dy, r * 0.08f, q)
            }
            Command.PHRASES -> {
                val path = Path().apply {
                    moveTo(x - r * 0.8f, y - r * 0.65f)
                    lineTo(x + r * 0.8f, y - r * 0.65f)
                    lineTo(x + r * 0.8f, y + r * 0.4f)
                    lineTo(x - r * 0.3f, y + r * 0.4f)
                    lineTo(x - r * 0.7f, y + r * 0.8f)
                    lineTo(x - r * 0.7f, y + r * 0.4f)
                    lineTo(x - r * 0.8f, y + r * 0.4f)
                    close()
                }
                c.drawPath(path, q)
                drawUtilityLegendIconLine(x, r, y, c, q, -0.45f, -0.25f, 0.45f, -0.25f)
                drawUtilityLegendIconLine(x, r, y, c, q, -0.45f, 0.05f, 0.2f, 0.05f)
            }
            // Lightning mark for Macros.
            Command.MACROS -> {
                val p = Path()
                p.moveTo(x + r * 0.15f, y - r * 0.9f); p.lineTo(x - r * 0.65f, y + r * 0.1f); p.lineTo(x - r * 0.05f, y + r * 0.1f)
                p.lineTo(x - r * 0.2f, y + r * 0.9f); p.lineTo(x + r * 0.65f, y - r * 0.15f); p.lineTo(x + r * 0.05f, y - r * 0.15f); p.close(); c.drawPath(p, q)
            }
            Command.GAMES -> {
                val path = Path().apply {
                    moveTo(x - r * 0.55f, y - r * 0.45f)
                    lineTo(x + r * 0.55f, y - r * 0.45f)
                    quadTo(x + r * 0.8f, y - r * 0.45f, x + r * 0.92f, y + r * 0.55f)
                    quadTo(x + r * 0.9f, y + r * 0.8f, x + r * 0.55f, y + r * 0.5f)
                    lineTo(x + r * 0.35f, y + r * 0.25f)
                    lineTo(x - r * 0.35f, y + r * 0.25f)
                    lineTo(x - r * 0.55f, y + r * 0.5f)
                    quadTo(x - r * 0.9f, y + r * 0.8f, x - r * 0.92f, y + r * 0.55f)
                    quadTo(x - r * 0.8f, y - r * 0.45f, x - r * 0.55f, y - r * 0.45f)
                    close()
                }
                c.drawPath(path, q)
                drawUtilityLegendIconLine(x, r, y, c, q, -0.65f, -0.05f, -0.25f, -0.05f)
                drawUtilityLegendIconLine(x, r, y, c, q, -0.45f, -0.25f, -0.45f, 0.15f)

                q.style = Paint.Style.FILL
                c.drawCircle(x + r * 0.4f, y - r * 0.12f, r * 0.09f, q)
                c.drawCircle(x + r * 0.65f, y + r * 0.08f, r * 0.09f, q)
            }
            else -> {}
        }
    }

    /**
     * points holds x, y pairs in units of r from the centre; the first pair starts the path and
     * each later pair adds a segment.
     */
    private fun drawUtilityLegendIconLine(
        x: Float,
        r: Float,
        y: Float,
        c: Canvas,
        q: Paint,
        vararg points: Float,
    ) {
        val path = Path()
        path.moveTo(x + r * points[0], y + r * points[1])
        for (i in 2 until points.size step 2) {
            path.lineTo(x + r * points[i], y + r * points[i + 1])
        }
        c.drawPath(path, q)
    }

    /**
     * Notepad outline at 75% of the paint's alpha; width, style, cap and alpha are restored
     * afterwards.
     */
    private fun drawNotepadIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        val w = p.strokeWidth; val s = p.style; val cap = p.strokeCap; val a = p.alpha
        p.alpha = a * 75 / 100; p.style = Paint.Style.STROKE; p.strokeWidth = Math.max(density * .8F, r * .12F); p.strokeCap = Paint.Cap.ROUND
        c.drawRoundRect(x - r * .75F, y - r * .8F, x + r * .75F, y + r, r * .12F, r * .12F, p)
        for (dx in listOf(-.4F, .4F)) c.drawLine(x + r * dx, y - r, x + r * dx, y - r * .55F, p)
        for (fy in listOf(-.2F, .25F, .7F)) c.drawLine(x - r * .4F, y + r * fy, x + r * .4F, y + r * fy, p)
        p.strokeWidth = w; p.style = s; p.strokeCap = cap; p.alpha = a
    }

    /**
     * Icons for slot 10 shortcuts: NW scissors, N two overlapping sheets, S a clipboard, SW a
     * microphone. Afterwards the paint is set to FILL and BUTT, not back to its earlier values.
     */
    private fun drawShortcutIcon(c: Canvas, d: Direction, x: Float, y: Float, r: Float, p: Paint) {
        val w = p.strokeWidth
        p.style = Paint.Style.STROKE; p.strokeWidth = Math.max(density, r * .16F); p.strokeCap = Paint.Cap.ROUND
        when (d) {
            Direction.NW -> { c.drawCircle(x - r * .55F, y + r * .5F, r * .32F, p); c.drawCircle(x + r * .55F, y + r * .5F, r * .32F, p); c.drawLine(x - r * .4F, y + r * .25F, x + r * .7F, y - r, p); c.drawLine(x + r * .4F, y + r * .25F, x - r * .7F, y - r, p) }
            Direction.N -> { c.drawRect(x - r * .8F, y - r, x + r * .35F, y + r * .35F, p); c.drawRect(x - r * .35F, y - r * .35F, x + r * .8F, y + r, p) }
            Direction.S -> { c.drawRoundRect(x - r * .75F, y - r * .7F, x + r * .75F, y + r, r * .15F, r * .15F, p); c.drawRect(x - r * .35F, y - r, x + r * .35F, y - r * .5F, p) }
            Direction.SW -> { c.drawRoundRect(x - r * .35F, y - r, x + r * .35F, y + r * .3F, r * .35F, r * .35F, p); c.drawArc(x - r * .65F, y - r * .1F, x + r * .65F, y + r * .65F, 0F, 180F, false, p); c.drawLine(x, y + r * .65F, x, y + r, p); c.drawLine(x - r * .4F, y + r, x + r * .4F, y + r, p) }
            else -> {}
        }
        p.style = Paint.Style.FILL; p.strokeWidth = w; p.strokeCap = Paint.Cap.BUTT
    }

    /**
     * Outline icon for a phrase slot, in the profile's modifier colour. The star has 11 points
     * alternating between r and 45% of r; an unknown name draws three lines.
     */
    private fun drawPhraseIcon(c: Canvas, icon: String, x: Float, y: Float, r: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(profile.appearance.modifier); style = Paint.Style.STROKE; strokeWidth = density * 1.4F; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val path = Path()
        when (icon) {
            "star" -> { for (i in 0..10) { val a = -PI / 2 + i * PI / 5; val rr = if (i % 2 == 0) r else r * .45F; val px = x + rr * cos(a).toFloat(); val py = y + rr * sin(a).toFloat(); if (i == 0) path.moveTo(px, py) else path.lineTo(px, py) }; c.drawPath(path, p) }
            "heart" -> { path.moveTo(x, y + r); path.cubicTo(x - r * 2F, y - r * .2F, x - r, y - r * 1.5F, x, y - r * .5F); path.cubicTo(x + r, y - r * 1.5F, x + r * 2F, y - r * .2F, x, y + r); c.drawPath(path, p) }
            "home" -> { path.moveTo(x - r, y); path.lineTo(x, y - r); path.lineTo(x + r, y); path.moveTo(x - r * .7F, y - r * .2F); path.lineTo(x - r * .7F, y + r); path.lineTo(x + r * .7F, y + r); path.lineTo(x + r * .7F, y - r * .2F); c.drawPath(path, p) }
            "work" -> { c.drawRoundRect(RectF(x - r, y - r * .4F, x + r, y + r), 2F * density, 2F * density, p); c.drawRect(x - r * .4F, y - r, x + r * .4F, y - r * .4F, p); c.drawLine(x - r, y + r * .2F, x + r, y + r * .2F, p) }
            "mail" -> { c.drawRect(x - r, y - r * .7F, x + r, y + r * .7F, p); path.moveTo(x - r, y - r * .7F); path.lineTo(x, y); path.lineTo(x + r, y - r * .7F); c.drawPath(path, p) }
            "calendar" -> { c.drawRect(x - r, y - r * .7F, x + r, y + r, p); c.drawLine(x - r, y - r * .15F, x + r, y - r * .15F, p); c.drawLine(x - r * .5F, y - r, x - r * .5F, y - r * .4F, p); c.drawLine(x + r * .5F, y - r, x + r * .5F, y - r * .4F, p) }
            "phone" -> { path.moveTo(x - r * .6F, y - r); path.cubicTo(x - r * 1.5F, y - r * .2F, x + r * .2F, y + r * 1.5F, x + r, y + r * .6F); path.moveTo(x - r * .6F, y - r); path.lineTo(x - r * .2F, y - r * .3F); path.lineTo(x - r * .6F, y); path.moveTo(x, y + r * .6F); path.lineTo(x + r * .3F, y + r * .2F); path.lineTo(x + r, y + r * .6F); c.drawPath(path, p) }
            else -> repeat(3) { c.drawLine(x - r, y + (it - 1) * r * .6F, x + r, y + (it - 1) * r * .6F, p) }
        }
    }

    /**
     * Screen Y for one pointer: getRawY(index) on API 29+, else the first pointer's raw Y shifted
     * by the local Y difference.
     */
    private fun screenY(event: MotionEvent, index: Int): Float = if (Build.VERSION.SDK_INT >= 29) event.getRawY(index) else event.rawY - event.getY(0) + event.getY(index)

    /**
     * Returns the first key in bounds order whose rectangle contains the point, or null in a gap.
     */
    private fun hit(x: Float, y: Float): Int? = bounds.entries.firstOrNull { it.value.contains(x, y) }?.key
    /**
     * The generation is captured when the timer starts and the runnable fires after holdMs (see
     * KeyboardSurfaceTimerRunnable). A newer timer for the same id replaces the stored token.
     */
    private fun startTimer(id: Int, key: Int) { val token=KeyboardSurfaceTimerRunnable(commitGeneration, this, id, key); timers[id]=token; handler.postDelayed(token, profile.gestures.holdMs.toLong()) }
    private fun hasDeleteCircleOverride(key: Int): Boolean { return listOf("CIRCLE_CW","CIRCLE_CCW").any { Profile.mappingSlot(11,it,isNumeric(key)) in profile.overrides } }
    /** True when both delete-circle gestures have overrides for [key]. */
    internal fun allDeleteCirclesOverridden(key: Int): Boolean { return listOf("CIRCLE_CW","CIRCLE_CCW").all { Profile.mappingSlot(11,it,isNumeric(key)) in profile.overrides } }
    private fun directDeleteCircle(pointer:Int,trace:GestureTrace,event:MotionEvent): Boolean = false
    /**
     * Delete and cursor commands; a hold on one of these can repeat.
     */
    internal fun repeatable(a: Action): Boolean = a is Action.Control && a.command in setOf(Command.BACKSPACE,Command.DELETE_FORWARD,Command.DELETE_PREVIOUS_WORD,Command.DELETE_NEXT_WORD,Command.LEFT,Command.RIGHT,Command.WORD_LEFT,Command.WORD_RIGHT,Command.UP,Command.DOWN)

    /**
     * True when the profile overrides this gesture on this slot. A Cancel gesture has no slot name
     * and returns false.
     */
    private fun customMenuGesture(key: Int, gesture: Gesture): Boolean {
        val name = when (gesture) {
            is Gesture.Drag -> "DRAG_${gesture.direction}"
            is Gesture.Return -> "RETURN_${gesture.direction}"
            is Gesture.Circle -> if (gesture.clockwise) "CIRCLE_CW" else "CIRCLE_CCW"
            Gesture.Tap -> "TAP"
            Gesture.Hold -> "HOLD"
            else -> return false
        }
        return profile.overrides.containsKey(
            Profile.mappingSlot(key % 100, name, isNumeric(key)),
        )
    }

    // Slot 9 is the menu key; its gestures change settings unless the profile remaps them.
    private fun menuGesture(trace: GestureTrace, gesture: Gesture): Boolean {
        val slot = trace.key % 100
        if (slot != 9 || customMenuGesture(trace.key, gesture)) return false
        // Tap hides the keyboard and W drag opens the menu. SW/SE returns toggle zoom, E/W returns
        // cycle the arrangement, a circle swaps the wide halves, and N/S/E drags change the stored
        // geometry. Other returns yield false so normal handling goes on.
        when (gesture) {
            Gesture.Tap -> output(Action.Control(Command.HIDE_KEYBOARD), "tap")
            Gesture.Drag(Direction.W) -> output(Action.Control(Command.MENU))
            is Gesture.Return ->
                if (gesture.direction == Direction.SW || gesture.direction == Direction.SE) {
                    change(
                        settings.copy(
                            options = settings.options.copy(zoom = !settings.options.zoom),
                        ),
                    )
                } else if (gesture.direction == Direction.E || gesture.direction == Direction.W) {
                    change(
                        settings.copy(
                            options = settings.options.copy(
                                arrangement = if (settings.options.arrangement == "normal") {
                                    if (settings.options.splitNumbers) "letters-numbers" else "double-letters"
                                } else {
                                    "normal"
                                },
                                splitNumbers = when (settings.options.arrangement) {
                                    "letters-numbers" -> true
                                    "double-letters" -> false
                                    else -> settings.options.splitNumbers
                                },
                            ),
                        ),
                    )
                } else {
                    return false
                }

            is Gesture.Circle -> change(
                settings.copy(options = settings.options.copy(wideSwapped = !swapped)),
            )

            is Gesture.Drag -> {
                // N and S step the height by one KeyboardHeight step and E docks right; other
                // drags save the geometry unchanged for the current orientation.
                var geo = geometry
                when (gesture.direction) {
                    Direction.N -> geo = geo.copy(heightDp = KeyboardHeight.adjust(geo.heightDp, 1))
                    Direction.S -> geo = geo.copy(heightDp = KeyboardHeight.adjust(geo.heightDp, -1))
                    Direction.E -> geo = geo.copy(alignment = Alignment.RIGHT)
                    else -> {}
                }
                val updatedProfile = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    profile.copy(landscape = geo)
                } else {
                    profile.copy(portrait = geo)
                }
                change(settings.copy(configuration = settings.configuration.update(updatedProfile)))
            }
            else -> return false
        }
        return true
    }

    /**
     * Routes each event through the modes in order: cancel, resize guard, multi-touch blocking,
     * selection scrub, safe delete, then ordinary tracing. Each mode that owns the pointer returns
     * early.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A cancel from the system ends the scrub through its host before everything else is
        // reset.
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (scrubPointer != null || selectionScrubHost?.isArmed == true) cancelScrub()
            cancelAll()
            return true
        }
        // A second finger during a resize drops the resize and all gestures.
        if (resizePointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            cancelAll()
            return true
        }
        val pointerIndex = event.actionIndex
        val id = event.getPointerId(pointerIndex)
        // When another finger lands, every live pointer and the new one lose copy shortcuts and
        // delete circles on release.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            copyIntentBlocked += traces.keys
            copyIntentBlocked += id
            deleteCircleBlocked += traces.keys
            deleteCircleBlocked += id
        }
        // Touching the top 28 dp band while selection is armed cancels the scrub instead of
        // starting a gesture.
        if (event.actionMasked == MotionEvent.ACTION_DOWN && selectionScrubHost?.isArmed == true && event.y < 28 * density) {
            cancelScrub()
            return true
        }
        // An extra finger during a scrub cancels it; the new pointer's up event is swallowed
        // later.
        if (scrubPointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            scrubConsumed += id
            cancelScrub()
            return true
        }
        // Release of a pointer that the scrub owned. The scrubbing pointer may still fire a hold
        // action or a vertical gesture; other pointers are just forgotten.
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) && id in scrubConsumed) {
            if (scrubPointer == id) {
                sampleScrub(event, id)
                val heldTrace = traces[id]
                // A hold during a scrub yields its action. A custom hold binding is kept only if
                // it opens the input method picker.
                val heldCandidate = if (heldTrace != null && heldTrace.resolve() == Gesture.Hold) action(heldTrace.key, Gesture.Hold) else Action.None
                val heldCustom = heldTrace != null && profile.overrides.containsKey(Profile.mappingSlot(heldTrace.key % 100, "HOLD", isNumeric(heldTrace.key)))
                // A custom hold mapping only survives scrubbing when it opens the input method picker.
                val heldAction = if (heldCustom && heldCandidate != Action.Control(Command.INPUT_METHOD_PICKER)) Action.None else heldCandidate
                when {
                    heldAction != Action.None && scrubSummary?.active == true -> {
                        if (selectionScrubHost?.cancelForAction() == true) output(heldAction)
                    }
                    // After vertical intent, an N or S drag or return on Space fires its action
                    // once the host agrees to cancel; a missing action or SELECT_TEXT just cancels
                    // the selection.
                    scrubVerticalIntent && scrubSummary?.active == true -> {
                        val trace = traces[id]
                        val gesture = trace?.resolve()
                        val vertical = gesture is Gesture.Return && gesture.direction in listOf(Direction.N, Direction.S) ||
                            gesture is Gesture.Drag && gesture.direction in listOf(Direction.N, Direction.S)
                        val resolved = if (trace != null && gesture != null && vertical) action(trace.key, gesture) else Action.None
                        if (resolved != Action.None && resolved != Action.Control(Command.SELECT_TEXT)) {
                            if (selectionScrubHost?.cancelForAction() == true) output(resolved)
                        } else {
                            selectionScrubHost?.cancel()
                        }
                    }
                    // Otherwise an active scrub is released, keeping the selection.
                    scrubSummary?.active == true -> selectionScrubHost?.release(id)
                }
                scrubPointer = null
                scrubVerticalIntent = false
                scrubSummary = null
            }
            scrubConsumed.remove(id)
            traces.remove(id)?.cancel()
            lastPoints.remove(id)
            invalidate()
            return true
        }
        // While a scrub runs, every other event only feeds the scrub.
        if (scrubPointer != null) {
            sampleScrub(event, scrubPointer!!)
            invalidate()
            return true
        }
        // Safe delete mirrors the scrub: a second finger cancels it, and consumed pointers clear
        // their timers, traces and repeats on release.
        if (safeDeletePointer != null && event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            safeDeleteConsumed += id
            cancelSafeDelete()
            return true
        }
        if ((event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) && id in safeDeleteConsumed) {
            safeDeleteConsumed.remove(id)
            deleteCircleIntent.remove(id)
            timers.remove(id)?.let(handler::removeCallbacks)
            traces.remove(id)?.cancel()
            lastPoints.remove(id)
            repeats.remove(id)
            repeatActions.remove(id)
            // The final sample goes to the host before release, so the host sees where the finger
            // lifted.
            if (safeDeletePointer == id) {
                safeDeleteSummary = sampleSafeDelete(event, id)
                safeDeleteHost?.release(id)
                safeDeletePointer = null
                safeDeleteSummary = null
            }
            invalidate()
            return true
        }
        if (safeDeletePointer != null) {
            safeDeleteSummary = sampleSafeDelete(event, safeDeletePointer!!) ?: SafeDeleteSummary(SafeDeleteMode.CANCELLED)
            invalidate()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // A new touch during a phrase pick cancels everything instead of starting a trace.
                if (phrasePointer != null) {
                    cancelAll(); return true
                }
                // Touches beyond the profile's pointer limit, or in a gap between keys, are
                // ignored.
                if (traces.size >= profile.gestures.maxPointers) return true
                val key = hit(event.getX(pointerIndex), event.getY(pointerIndex)) ?: return true
                // Key id 16 is the Exit Zoom area; touching it leaves zoom at once.
                if (key == 16) {
                    change(settings.copy(options = settings.options.copy(zoom = false)))
                    return true
                }
                val point = Point(event.getX(pointerIndex), event.getY(pointerIndex), event.eventTime)
                val bounds = bounds.getValue(key)
                // On slot 11 the safe delete host is told a gesture began; it decides whether to
                // arm.
                safeDeleteHost?.takeIf { key % 100 == 11 }?.beginGesture(id)
                // An armed selection needs Space tap to resolve to SPACE; a custom mapping aborts
                // the selection with a spoken and a toast notice.
                if (selectionScrubHost?.isArmed == true && key % 100 == 13 && action(key, Gesture.Tap) != Action.Control(Command.SPACE)) {
                    selectionScrubHost?.abort()
                    announceForAccessibility("Selection cancelled: Space tap has a custom mapping")
                    Toast.makeText(context, "Selection cancelled: restore Space tap to use selection scrubbing.", Toast.LENGTH_SHORT).show()
                }
                if (selectionScrubHost?.isArmed == true && key % 100 == 13 && action(key, Gesture.Tap) == Action.Control(Command.SPACE)) {
                    scrubPointer = id
                    scrubVerticalIntent = false
                    scrubConsumed += id
                    // The scrub starts only with a single finger, with a step of 12 dp or one
                    // twelfth of the key width, whichever is larger; otherwise the host is
                    // cancelled.
                    scrubSummary = if (event.pointerCount == 1) selectionScrubHost?.arm(id, point, max(12f * density, bounds.width() / 12f)) else null
                    if (scrubSummary == null) selectionScrubHost?.cancel()
                    traces[id] = GestureTrace(id, key, 12 * density, point, profile.gestures.holdMs.toLong())
                    lastPoints[id] = point
                    announceForAccessibility(scrubStatus())
                    invalidate()
                    return true
                }
                // Letter keys 0..8 favour the drag direction that points toward the keyboard centre.
                val inwardBias = if (!profile.gestures.inwardLetterBias || isNumeric(key) || key % 100 !in 0..8) null else {
                    // Indexed by slot 0..8: each letter key leans toward the keyboard centre, and
                    // the centre slot has none. The bias applies only if that drag types letters.
                    val direction = listOf(Direction.SE, Direction.S, Direction.SW, Direction.E, null, Direction.W, Direction.NE, Direction.N, Direction.NW)[key % 100]
                    direction?.takeIf { (action(key, Gesture.Drag(it)) as? Action.Text)?.value?.any(Char::isLetter) == true }
                }
                // Drag threshold is the larger of the minimum dp and a percent of the key's
                // shorter side: 10 dp at density 2 is 20 px, 30% of an 80 px key is 24 px, so 24
                // px.
                traces[id] = GestureTrace(
                    id, key, max(profile.gestures.minimumDragDp * density, profile.gestures.dragPercent / 100f * minOf(bounds.width(), bounds.height())),
                    point, profile.gestures.holdMs.toLong(), inwardBias, allowsOpenCircle(key),
                )
                lastPoints[id] = point
                if (key % 100 == 9) menuScreenStarts[id] = screenY(event, pointerIndex)
                // Posts the hold timer for this pointer.
                startTimer(id, key)
            }

            else -> {
                // Moves and releases sample every pointer, historical points first, since one
                // event carries all pointers.
                for (pointerIndex in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(pointerIndex)
                    for (history in 0 until event.historySize) traces[pointerId]?.sample(
                        Point(event.getHistoricalX(pointerIndex, history), event.getHistoricalY(pointerIndex, history), event.getHistoricalEventTime(history)),
                    )
                    val point = Point(event.getX(pointerIndex), event.getY(pointerIndex), event.eventTime)
                    traces[pointerId]?.sample(point)
                    lastPoints[pointerId] = point
                    val menuTrace = traces[pointerId]
                    if (menuTrace != null && directDeleteCircle(pointerId, menuTrace, event)) return true
                    // The menu key resizes only when it is the sole trace and its drag runs N or S
                    // without an override. The hold timer is dropped once resizing starts.
                    if (menuTrace != null && menuTrace.key % 100 == 9 && traces.size == 1) {
                        val gesture = menuTrace.resolve()
                        if (resizePointer == pointerId || (gesture is Gesture.Drag && gesture.direction in listOf(Direction.N, Direction.S) && !customMenuGesture(menuTrace.key, gesture))) {
                            if (resizePointer == null) {
                                resizePointer = pointerId
                                resizeSession = ResizeSession(savedGeometry.heightDp, menuScreenStarts[pointerId] ?: screenY(event, pointerIndex), density)
                                timers.remove(pointerId)?.let(handler::removeCallbacks)
                            }
                            // The preview and layout frame change only when the resolved height
                            // changes, so small moves within one step cost nothing.
                            val height = resizeSession!!.update(screenY(event, pointerIndex))
                            if (resizePreview?.heightDp != height) {
                                resizePreview = savedGeometry.copy(heightDp = height)
                                queueResizeFrame()
                            }
                        }
                    }
                    // While picking a phrase, entering a new slot 0..8 shows its preview and
                    // restarts the editor timer; leaving the letter area clears the preview.
                    if (phrasePointer == pointerId) {
                        val slot = hit(point.x, point.y)?.rem(100)?.takeIf { it in 0..8 }
                        val previous = phraseSlot
                        phraseGesture?.move(slot, event.eventTime)
                        if (slot != previous) {
                            if (slot == null) clearPhrasePreview() else {
                                showDragPhrasePreview(phraseBank + slot)
                                phraseGesture?.let { schedulePhraseEditor(pointerId, it) }
                            }
                        }
                        // When the phrase gesture turns inactive, the phrase pick ends and the
                        // trace is cancelled.
                        if (phraseGesture?.active == false) {
                            clearPhrasePreview()
                            phrasePointer = null
                            phraseEditorTimer?.let(handler::removeCallbacks)
                            phraseEditorTimer = null
                            traces[pointerId]?.cancel()
                        }
                    }
                }
                val released = event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP
                // The band preview follows a menu trace other than the one being released, so a
                // released menu key does not leave its preview behind.
                val menu = traces.entries.firstOrNull { it.value.key % 100 == 9 && !(released && it.key == id) }?.value
                if (menu == null) preview = "" else {
                    val gesture = menu.resolve()
                    preview = if (resizePreview != null) "Height ${geometry.heightDp} dp · release to save" else when (gesture) {
                        is Gesture.Drag -> when (gesture.direction) {
                            Direction.N -> "Height ${KeyboardHeight.adjust(geometry.heightDp, 1)} dp · release to save"
                            Direction.S -> "Height ${KeyboardHeight.adjust(geometry.heightDp, -1)} dp · release to save"
                            Direction.E -> "Dock right · release to save"
                            Direction.W -> "Open Menu · release"
                            else -> ""
                        }
                        else -> ""
                    }
                }
                if (released) {
                    // Releasing the resize pointer saves the previewed height. settings is
                    // assigned directly after cancelAll, and bounds are rebuilt without cancelling
                    // again; the host is told only if the height changed.
                    if (resizePointer == id) {
                        val finalGeometry = resizePreview ?: savedGeometry
                        val changed = finalGeometry != savedGeometry
                        val stored = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) profile.copy(landscape = finalGeometry) else profile.copy(portrait = finalGeometry)
                        val newSettings = settings.copy(configuration = settings.configuration.update(stored))
                        cancelAll(); this.settings = newSettings
                        requestLayout(); rebuildBounds(width, height, false); invalidate()
                        if (changed) onSettingsChanged?.invoke(newSettings)
                        return true
                    }
                    // Moving the two menu keys apart or together switches the layout arrangement.
                    val menus = traces.values.filter { it.key % 100 == 9 }
                    if (menus.size == 2) {
                        val firstDistance = GestureTrace.distance(menus[0].firstPoint, menus[1].firstPoint)
                        val lastDistance = GestureTrace.distance(menus[0].lastPoint, menus[1].lastPoint)
                        // The spread between the two menu keys must change by more than 40 dp.
                        // Wider gives split, narrower gives letters-numbers or double-letters; a
                        // 30 dp change leaves the arrangement as it is.
                        if (abs(lastDistance - firstDistance) > 40 * density) {
                            val arrangement = if (lastDistance > firstDistance) "split" else if (settings.options.splitNumbers) "letters-numbers" else "double-letters"
                            val splitNumbers = if (lastDistance > firstDistance) settings.options.arrangement == "letters-numbers" || settings.options.splitNumbers else settings.options.splitNumbers
                            change(settings.copy(options = settings.options.copy(arrangement = arrangement, splitNumbers = splitNumbers)))
                            return true
                        }
                    }
                    timers.remove(id)?.let(handler::removeCallbacks)
                    repeatActions.remove(id)
                    stationaryDeleteRepeats.remove(id)
                    deleteCircleBlocked.remove(id)
                    // Read before the entry is removed from copyIntentBlocked, so a pointer that
                    // was part of multi-touch stays blocked for this release.
                    val copySinglePointer = id !in copyIntentBlocked
                    copyIntentBlocked.remove(id)
                    val trace = traces.remove(id)
                    lastPoints.remove(id)
                    if (deleteCircleIntent.remove(id)) {
                        repeats.remove(id)
                        trace?.cancel()
                        invalidate()
                        return true
                    }
                    // A phrase release queues its choice: edit the label, call the slot gesture
                    // callback, or insert the phrase if enabled.
                    if (id == phrasePointer) {
                        clearPhrasePreview()
                        phraseEditorTimer?.let(handler::removeCallbacks)
                        phraseEditorTimer = null
                        val selected = phraseGesture?.release(event.eventTime)
                        phrasePointer = null
                        phraseGesture = null
                        selected?.let { enqueueRelease(event.eventTime, id) {
                            when {
                                it.editLabel -> onPhraseEdit?.invoke(it.index)
                                onPhraseSlotGesture != null -> onPhraseSlotGesture?.invoke(it.index)
                                settings.phrases[it.index].enabled -> onPhraseSlot?.invoke(it.index)
                            }
                        } }
                        invalidate(); return true
                    }
                    // A pointer listed in repeats emits nothing on release. Otherwise the trace
                    // resolves with the allowed return directions and copy shortcuts.
                    if (!repeats.remove(id) && trace != null) {
                        val gesture = trace.resolve(
                            clipboardReturnAllowed(trace.key),
                            if (settings.options.zoom) emptySet() else LetterGestureCase.returnDirections(trace.key % 100, isNumeric(trace.key), settings, locale),
                            copySinglePointer && copyShortcutsAllowed(trace.key),
                        )
                        // Menu-key gestures are handled first. In zoom, ZoomGestures may exit zoom
                        // or give its own output before the normal path runs.
                        if (!menuGesture(trace, gesture)) if (settings.options.zoom) {
                            val result = bounds[trace.key]?.let { keyBounds ->
                                ZoomGestures.resolve(
                                    trace,
                                    keyBounds.width(),
                                    keyBounds.height(),
                                    profile.gestures.zoomLongPercent / 100f,
                                    bounds[0]?.left,
                                    bounds[0]?.top,
                                )
                            } ?: ZoomResult.Ordinary
                            when (result) {
                                ZoomResult.Exit -> change(settings.copy(options = settings.options.copy(zoom = false)))
                                is ZoomResult.Output -> enqueueRelease(event.eventTime, id) { output(result.action) }
                                ZoomResult.Ordinary -> enqueueRelease(event.eventTime, id) {
                                    gestureOutput(trace.key, gesture, spaceAreaAction(trace, gesture, action(trace.key, gesture)), physicalSpace = gesture == Gesture.Tap && trace.key % 100 == 13)
                                }
                            }
                        } else {
                            // A circle on slot 11 without an override yields no action. Other
                            // gestures pass through the AI pill policy and selection remapping
                            // before output.
                            val releaseAction = if (trace.key % 100 == 11 && gesture is Gesture.Circle && !customMenuGesture(trace.key, gesture)) Action.None else selectionAction(trace, spaceAreaAction(trace, gesture, action(trace.key, gesture)))
                            enqueueRelease(event.eventTime, id) {
                                // Tap plays tap feedback, Cancel plays error feedback, and the
                                // rest play gesture feedback. A Space tap is marked as physical
                                // for onPhysicalSpaceTap.
                                gestureOutput(trace.key, gesture, releaseAction, if (gesture == Gesture.Tap) "tap" else if (gesture == Gesture.Cancel) "error" else "gesture", gesture == Gesture.Tap && trace.key % 100 == 13)
                            }
                        }
                    }
                    performClick()
                }
            }
        }
        invalidate()
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Lists letter keys by tap label. A choice opens that key's alternatives only if no cancel
     * happened since the menu was built.
     */
    fun showAlternativePicker() {
        val generation = commitGeneration
        val popup = popup()
        bounds.keys.filter { it % 100 in 0..8 }.forEach { popup.menu.add(0, it, it, "${actionLabel(it, Gesture.Tap)} · alternatives") }
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) alternatives(it.itemId)
            true
        }
        popup.show()
    }

    /**
     * Lists enabled phrases with text, using the phrase index as item id. In private mode or with
     * previews off, titles read "Phrase n" and the choice goes to onPhraseSlot.
     */
    fun showPhrasePicker() {
        val generation = commitGeneration
        val popup = popup()
        settings.phrases.forEachIndexed { index, phrase ->
            if (phrase.enabled && phrase.text.isNotEmpty()) {
                popup.menu.add(0, index, index, if (privateMode || !allowPhrasePreview) "Phrase ${index + 1}" else phrase.label.ifBlank { phrase.text.take(40) })
            }
        }
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) {
                val callback = if (!privateMode && allowPhrasePreview && onPhraseFullPreview != null) onPhraseFullPreview else onPhraseSlot
                callback?.invoke(it.itemId)
            }
            true
        }
        popup.show()
    }

    /**
     * Builds a menu of every gesture's action on the key, script alternatives for letter slots,
     * and selection commands on Space. Empty actions and exact duplicates are dropped. Item ids
     * are list indexes; 10000 exits zoom.
     */
    private fun alternatives(id: Int) {
        if (id == 16) {
            change(settings.copy(options = settings.options.copy(zoom = false)))
            return
        }
        val generation = commitGeneration
        val popup = popup()
        val actions = buildList {
            add(action(id, Gesture.Tap) to actionLabel(id, Gesture.Tap))
            add(action(id, Gesture.Hold) to actionLabel(id, Gesture.Hold))
            Direction.entries.forEach { d ->
                add(action(id, Gesture.Drag(d)) to actionLabel(id, Gesture.Drag(d)))
                add(action(id, Gesture.Return(d)) to actionLabel(id, Gesture.Return(d)))
            }
            add(action(id, Gesture.Circle(true)) to actionLabel(id, Gesture.Circle(true)))
            add(action(id, Gesture.Circle(false)) to actionLabel(id, Gesture.Circle(false)))
            if (id % 100 < 9 && !isNumeric(id)) {
                addAll(script.alternatives[id % 100].map { Action.Text(it) to it })
            }
            if (selectionActive && id % 100 == 13) {
                addAll(
                    listOf(
                        Command.SELECTION_START_LEFT,
                        Command.SELECTION_START_RIGHT,
                        Command.SELECTION_END_LEFT,
                        Command.SELECTION_END_RIGHT,
                        Command.SELECTION_START_WORD_LEFT,
                        Command.SELECTION_START_WORD_RIGHT,
                        Command.SELECTION_END_WORD_LEFT,
                        Command.SELECTION_END_WORD_RIGHT
                    ).map { command ->
                        Action.Control(command) to label(Action.Control(command))
                    }
                )
            }
        }.filterNot { it.first == Action.None }.distinct()
        actions.forEachIndexed { index, action -> popup.menu.add(0, index, index, action.second) }
        if (settings.options.zoom) popup.menu.add(1, 10_000, 10_000, "Exit Zoom")
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) {
                if (it.itemId == 10_000) change(settings.copy(options = settings.options.copy(zoom = false)))
                else output(actions[it.itemId].first)
            }
            true
        }
        popup.show()
    }

    /**
     * Exposes each key id as a virtual button under the host view, described by its tap label plus
     * phrases for known shortcuts.
     */
    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(id: Int): AccessibilityNodeInfo? {
            val info = if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                AccessibilityNodeInfo.obtain(this@KeyboardSurface).also { onInitializeAccessibilityNodeInfo(it) }
            } else {
                AccessibilityNodeInfo.obtain()
            }
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                // The host description carries the same priority as the band: safe delete, then
                // scrub, then persistent status.
                info.contentDescription = safeDeleteStatus() ?: scrubStatus() ?: persistentStatus()
                bounds.keys.forEach { info.addChild(this@KeyboardSurface, it) }
                return info
            }
            // An unknown id returns a bare node with no source or bounds.
            val r = bounds[id] ?: return info
            info.setSource(this@KeyboardSurface, id)
            info.setParent(this@KeyboardSurface)
            info.packageName = context.packageName
            info.className = "android.widget.Button"
            info.contentDescription = if (id == 16) "Exit Zoom" else "${keyLabel(id)}, activate for tap, long press for all alternatives"
            if (id != 16 && id % 100 == 13 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.AI_ACCOUNT)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right from Space for ${label(Action.Control(Command.AI_ACCOUNT))}"
            }
            if (id != 16 && id % 100 == 9 && action(id, Gesture.Drag(Direction.W)) == Action.Control(Command.MENU)) {
                info.contentDescription = "${info.contentDescription}, swipe left for Menu"
            }
            if (id != 16 && id % 100 == 11 && action(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.UNDO)) {
                info.contentDescription = "${info.contentDescription}, swipe up-left to undo"
            }
            if (id != 16 && id % 100 == 11 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REDO)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right to redo"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.SW)) == Action.Control(Command.SETTINGS)) {
                info.contentDescription = "${info.contentDescription}, swipe down-left for Settings"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.W)) == Action.Control(Command.AI_WRITE)) {
                info.contentDescription = "${info.contentDescription}, swipe left for AI Write"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.EMOJI)) {
                info.contentDescription = "${info.contentDescription}, swipe up-left for emoji"
            }
            if (id != 16 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REMINDERS)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right for Reminders${if (remindersDue) ", reminder due" else ""}"
            }
            if (id != 16 && action(id, Gesture.Drag(Direction.S)) == Action.Control(Command.CALENDAR)) {
                info.contentDescription = "${info.contentDescription}, swipe down for ${label(Action.Control(Command.CALENDAR))}"
            }
            if (id != 16 && hasShiftAction(id)) {
                info.contentDescription = "${info.contentDescription}, ${InterfaceText.text(context, KeyboardIndicators.shiftDescription(shiftIndicatorMode))}"
            }
            if (id % 100 == 13 && selectionModeArmed) {
                info.contentDescription = "${info.contentDescription}, ${KeyboardIndicators.selectionDescription(true)}"
            }
            if (id == leftSpaceId()) {
                info.contentDescription = "${info.contentDescription}, ${persistentStatus()}"
            }
            info.isEnabled = true
            info.isFocusable = true
            info.isClickable = true
            info.isLongClickable = true
            info.isVisibleToUser = isShown
            // Bounds are taken from the float rectangle by truncation; screen bounds add the
            // view's screen position.
            info.setBoundsInParent(Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
            val location = IntArray(2)
            getLocationOnScreen(location)
            info.setBoundsInScreen(Rect(r.left.toInt() + location[0], r.top.toInt() + location[1], r.right.toInt() + location[0], r.bottom.toInt() + location[1]))
            info.isAccessibilityFocused = accessibilityFocus == id
            // An extra custom action opens AI Upgrade when the pill is shown;
            // android.R.id.checkbox serves as its action id.
            if (aiSpaceHintRect(id) != null) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(android.R.id.checkbox, label(Action.Control(Command.AI_ACCOUNT))))
            }
            info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            info.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
            info.addAction(if (accessibilityFocus == id) AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            return info
        }

        // Click runs the key's tap through output, long click opens alternatives, and focus
        // actions move the accent highlight. Unknown ids and actions return false.
        override fun performAction(id: Int, action: Int, args: Bundle?): Boolean {
            if (!bounds.containsKey(id)) return false
            when (action) {
                AccessibilityNodeInfo.ACTION_CLICK -> if (id == 16) {
                    change(settings.copy(options = settings.options.copy(zoom = false)))
                } else {
                    output(this@KeyboardSurface.action(id, Gesture.Tap), "tap")
                }
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> alternatives(id)
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocus = id
                    accessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocus = -1
                    accessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                }
                android.R.id.checkbox -> {
                    if (aiSpaceHintRect(id) == null) return false
                    output(Action.Control(Command.AI_ACCOUNT), "tap")
                }
                else -> return false
            }
            invalidate()
            return true
        }
    }

    /**
     * Sends a per-key event through the parent, so screen readers attribute it to the virtual key.
     */
    private fun accessibilityEvent(id: Int, type: Int) {
        AccessibilityEvent.obtain(type).apply {
            packageName = context.packageName
            className = "android.widget.Button"
            setSource(this@KeyboardSurface, id)
        }.also { parent?.requestSendAccessibilityEvent(this, it) }
    }

    /**
     * key is a slot number, compared with id % 100, and numeric selects the grid mode to match.
     */
    data class PracticeCue(
        val key: Int,
        val gesture: Gesture,
        val numeric: Boolean
    )

    // With touch exploration on, hover moves between keys are reported as accessibility events
    override fun dispatchHoverEvent(
        event: MotionEvent
    ): Boolean {
        val manager =
            context.getSystemService(AccessibilityManager::class.java)

        /**
         * Without touch exploration, hover is left to the default View handling.
         */
        return if (manager?.isTouchExplorationEnabled == true) {
            val key = when (event.actionMasked) {
                MotionEvent.ACTION_HOVER_EXIT -> -1
                else -> hit(event.x, event.y) ?: -1
            }

            if (key != hovered) {
                if (hovered != -1) {
                    accessibilityEvent(
                        hovered,
                        AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
                    )
                }

                hovered = key

                if (key != -1) {
                    accessibilityEvent(
                        key,
                        AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                    )
                }
            }

            true
        } else {
            super.dispatchHoverEvent(event)
        }
    }

    /**
     * Shared by every instance: one sound pool, the font cache, and the maps of sound ids and
     * loaded sounds. fontCache also serves as the lock for creating the pool.
     */
    companion object {
        @Volatile private var soundPool: SoundPool? = null
        private val fontCache = ConcurrentHashMap<String, Typeface>()
        private val soundIds = ConcurrentHashMap<String, Int>()
        private val soundsLoaded: ConcurrentHashMap.KeySetView<Int, Boolean> = ConcurrentHashMap.newKeySet()
    }
}
