/*
 * Shows a one-row voice-input status strip with a phase label, an elapsed clock capped at 5:00, a
 * six-bar input level meter and Stop/Start/Cancel buttons that call back into the owner. The owner
 * drives it with render() on each phase change, updateTelemetry() while listening, and setMode()
 * for the engine label. dismiss() hides and disarms it, and dispose() shuts it off for good.
 * updateStatus() builds the visible label and the accessible description from shared fields
 * (phase, title, detail, elapsedMillis, engine, compactClock), while onMeasure decides which
 * optional pieces fit. Height switches to the accessible size when font scale exceeds 1.15 or
 * touch exploration is on.
 */
package com.braberia.speedkeyboard.speech

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.max

import com.braberia.speedkeyboard.core.speech.VoiceCaptureTelemetry
import com.braberia.speedkeyboard.core.speech.VoiceEngine
import com.braberia.speedkeyboard.runtime.CandidateViewport

/**
 * localDraft forces the offline engine, turns cleanup off and gives a fixed summary text;
 * explorationSource reports touch-exploration state and registers the listener, and defaults to
 * the system source.
 */
class LocalVoiceStrip(
    context: Context,
    private val onStop: () -> Unit,
    private val onCancel: () -> Unit,
    private val onRetry: () -> Unit,
    private val localDraft: Boolean = false,
    private val explorationSource: CandidateViewport.ExplorationSource = CandidateViewport.SystemExploration(context)
) : LinearLayout(context) {
    private val blue = Color.rgb(0, 68, 170)
    private val label = TextView(context)
    private val timer = TextView(context)
    private val meter = MicrophoneLevel(context)
    private val microphone = MicrophoneIcon(context)
    /**
     * engine and cleanupEnabled only feed the mode and summary wording built in updateStatus.
     */
    private var engine = VoiceEngine.OFFLINE
    private var cleanupEnabled = false
    private var phase = LocalVoicePhase.STOPPED
    /**
     * title is the short phase label; detail is that label plus the render message, and it is used
     * only in the accessible description.
     */
    private var title = ""
    private var detail = ""
    /**
     * Grows only through updateTelemetry while LISTENING and never past 300000 ms; it is reset on
     * STARTING and in dismiss, and pinned to 300000 in WAITING_STOP.
     */
    private var elapsedMillis = 0L
    /**
     * Set in onMeasure when a recording strip is too narrow for the timer view; updateStatus then
     * shows the clock inside the label instead.
     */
    private var compactClock = false
    private val stop = Button(context)
    private val cancel = Button(context)
    private val retry = Button(context)
    private val primarySlot = FrameLayout(context)
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleSmall)
    /**
     * When true, CandidateViewport.height returns the taller accessible height.
     */
    private var accessibleTargets = false
    /**
     * These flags are armed by render and cleared by dismiss; the Stop and Start handlers clear
     * their own flag before calling back, so extra taps do nothing until the next render.
     */
    private var stopAllowed = false
    private var retryAllowed = false
    private var cancelAllowed = false
    /**
     * Makes sure add and remove on explorationSource happen in pairs, once each.
     */
    private var listeningForExploration = false
    private val explorationListener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
        if (listeningForExploration && !disposed) {
            refreshGeometry(enabled)
        }
    }
    private var disposed = false

    init {
        // This must run before layoutParams is set below, because preferredHeightPx reads
        // accessibleTargets.
        accessibleTargets = resources.configuration.fontScale > 1.15f || explorationSource.enabled()
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
        setPadding(dp(2), dp(2), dp(2), dp(2))
        // A radius of 0 gives the strip square corners and a 1-pixel-minimum border.
        background = surface(Color.rgb(246, 249, 255), Color.rgb(214, 227, 243), 0f)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, preferredHeightPx())

        addView(microphone, LayoutParams(dp(24), LayoutParams.MATCH_PARENT).apply {
            marginEnd = dp(4)
        })
        label.apply {
            textSize = 13f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            tag = "voice-status"
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.rgb(18, 66, 125))
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = true
            // No live region: render announces phase changes explicitly, so per-tick clock updates
            // are not spoken.
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_NONE
        }
        addView(label, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
            marginEnd = dp(6)
        })
        timer.apply {
            tag = "voice-timer"
            textSize = 12f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(blue)
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = true
            isSingleLine = true
            // Hidden from accessibility because the clock is already included in the label's
            // contentDescription.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(timer, LayoutParams(dp(40), LayoutParams.MATCH_PARENT).apply {
            marginEnd = dp(4)
        })
        addView(meter, LayoutParams(dp(32), LayoutParams.MATCH_PARENT).apply {
            marginEnd = dp(6)
        })

        // The button is disabled and its flag cleared before onStop, so a double tap cannot stop
        // twice.
        configureButton(stop, "Stop", primary = true) {
            if (stopAllowed) {
                stopAllowed = false
                stop.isEnabled = false
                onStop()
            }
        }
        configureButton(retry, "Start", primary = true) {
            if (retryAllowed) {
                retryAllowed = false
                retry.isEnabled = false
                onRetry()
            }
        }
        configureButton(cancel, "Cancel", primary = false) {
            // dismiss runs before onCancel and clears cancelAllowed, so a second tap is ignored.
            if (cancelAllowed) {
                dismiss()
                onCancel()
            }
        }
        // Stop and Start are stacked in one slot; render never shows both, since retryAllowed
        // requires !stopAllowed. The progress spinner sits centred over them.
        primarySlot.addView(stop, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        primarySlot.addView(retry, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        progress.apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(blue)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        primarySlot.addView(progress, FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER))
        addView(primarySlot, LayoutParams(dp(78), LayoutParams.MATCH_PARENT).apply {
            marginEnd = dp(6)
        })
        addView(cancel, LayoutParams(dp(62), LayoutParams.MATCH_PARENT))
        refreshGeometry(explorationSource.enabled())
        // The strip stays hidden with every button disabled until the first render.
        dismiss()
    }

    /**
     * Rounds half up; for example, 6 dp at density 1.75 gives 10.5 + 0.5 = 11 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Reads accessibleTargets as it stands at call time, so refreshGeometry updates that flag
     * before calling this.
     */
    fun preferredHeightPx(): Int =
        CandidateViewport.height(context, accessibleTargets)

    /**
     * Recomputes all size-dependent layout. layoutParams is reassigned only when the height
     * actually changes.
     */
    private fun refreshGeometry(explorationEnabled: Boolean) {
        accessibleTargets = resources.configuration.fontScale > 1.15f || explorationEnabled
        val targetHeight = preferredHeightPx()
        if (layoutParams.height != targetHeight) {
            layoutParams = layoutParams.apply { height = targetHeight }
        }
        minimumHeight = targetHeight
        timer.layoutParams = timer.layoutParams.apply {
            // Sized for "5:00", the widest value the capped clock can show.
            width = kotlin.math.ceil(timer.paint.measureText("5:00")).toInt() + dp(4)
        }
        // Button minimum height equals the strip height minus vertical padding, so the buttons
        // fill the row.
        val targetSize = targetHeight - paddingTop - paddingBottom
        listOf(stop, retry, cancel).forEach { button ->
            button.minHeight = targetSize
            button.minimumHeight = targetSize
        }
        primarySlot.layoutParams = primarySlot.layoutParams.apply {
            // Uses the wider of Stop and Start, so swapping between them does not shift the row.
            width = maxOf(buttonWidth(stop, 78), buttonWidth(retry, 78))
        }
        cancel.layoutParams = cancel.layoutParams.apply {
            width = buttonWidth(cancel, 62)
        }
        requestLayout()
    }

    /**
     * Takes the larger of the dp minimum and the text width plus horizontal padding; at density 2,
     * a 62 dp minimum is 124 px, which beats 80 px of text + 24 px padding = 104.
     */
    private fun buttonWidth(button: Button, minimumDp: Int): Int =
        maxOf(
            dp(minimumDp),
            kotlin.math.ceil(button.paint.measureText(button.text.toString())).toInt() +
                button.paddingLeft + button.paddingRight
        )

    /**
     * radius is in dp and converted here; the stroke is at least 1 px wide.
     */
    private fun surface(fill: Int, stroke: Int? = null, radius: Float = 8f) =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radius * resources.displayMetrics.density
            stroke?.let { setStroke(dp(1).coerceAtLeast(1), it) }
        }

    private fun configureButton(
        button: Button,
        title: String,
        primary: Boolean,
        action: () -> Unit
    ) {
        button.text = title
        // Any title other than the three listed gets the Cancel wording.
        button.contentDescription = when (title) {
            "Stop" -> "Stop voice input"
            "Retry" -> "Retry voice input"
            "Start" -> "Start voice input"
            else -> "Cancel voice input"
        }
        button.isAllCaps = false
        button.textSize = if (primary) 12f else 11f
        button.setTypeface(null, if (primary) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        button.isSingleLine = true
        button.includeFontPadding = true
        button.minWidth = 0
        button.minimumWidth = 0
        button.setPadding(dp(6), 0, dp(6), 0)
        button.setTextColor(if (primary) Color.WHITE else Color.rgb(81, 109, 140))
        // Default tint, state animator and elevation are cleared so they do not restyle the custom
        // RippleDrawable background.
        button.backgroundTintList = null
        button.stateListAnimator = null
        button.elevation = 0f
        // ARGB values: a translucent white ripple on primary buttons and a faint blue one on
        // Cancel.
        val ripple = ColorStateList.valueOf(if (primary) 0x33FFFFFF else 0x180044AA)
        val foreground = if (primary) {
            surface(if (title == "Stop") Color.rgb(180, 35, 50) else Color.rgb(23, 114, 69))
        } else {
            surface(Color.WHITE, Color.rgb(215, 227, 242))
        }
        // The mask limits the ripple to the same rounded shape.
        val mask = surface(Color.WHITE)
        button.background = RippleDrawable(ripple, foreground, mask)
        button.setOnClickListener {
            // Clicks are dropped after dispose, and while the button is disabled or not visible.
            if (!disposed && button.isEnabled && button.visibility == View.VISIBLE) {
                action()
            }
        }
    }

    /**
     * Main entry point for a phase change: it stores the phase, derives the texts, arms the
     * buttons and announces the new state once per phase change while the strip is attached.
     */
    fun render(
        phase: LocalVoicePhase,
        message: String,
        canStop: Boolean,
        canRetry: Boolean
    ) {
        if (disposed) return
        val phaseChanged = this.phase != phase
        this.phase = phase
        if (phase == LocalVoicePhase.STARTING) elapsedMillis = 0L
        // updateTelemetry is ignored outside LISTENING, so the meter would otherwise freeze at its
        // last level.
        if (phase != LocalVoicePhase.LISTENING) meter.level = 0f
        // Pinning the clock to 5:00 here matches the "5:00" shown in the compact label for this
        // phase.
        if (phase == LocalVoicePhase.WAITING_STOP) elapsedMillis = 300_000L
        refreshGeometry(explorationSource.enabled())
        visibility = VISIBLE
        title = when (phase) {
            LocalVoicePhase.STARTING -> "Starting…"
            LocalVoicePhase.LISTENING -> if (localDraft) "Draft voice" else "Listening"
            LocalVoicePhase.PROCESSING -> "Transcribing…"
            LocalVoicePhase.REFINING -> "Polishing…"
            LocalVoicePhase.INSERTING -> "Inserting…"
            LocalVoicePhase.WAITING_STOP -> "Paused · Tap Stop"
            LocalVoicePhase.INSERTED -> "Inserted"
            LocalVoicePhase.BLOCKED -> "Not inserted"
            LocalVoicePhase.STOPPED -> "Stopped"
            LocalVoicePhase.ERROR -> "Voice unavailable"
            LocalVoicePhase.PERMISSION -> "Allow microphone"
        }
        val accessibleTitle = if (localDraft && phase == LocalVoicePhase.LISTENING) {
            "Draft voice · Listening"
        } else title
        // A blank message leaves detail as just the title; longer messages are cut to 240
        // characters.
        detail = if (message.isBlank()) accessibleTitle else "$accessibleTitle · ${message.take(240)}"
        updateStatus()
        retry.text = if (phase == LocalVoicePhase.ERROR) "Retry" else "Start"
        retry.contentDescription = if (phase == LocalVoicePhase.ERROR) {
            "Retry voice input"
        } else "Start next voice segment"
        cancel.text = if (
            phase == LocalVoicePhase.INSERTED ||
                phase == LocalVoicePhase.STOPPED ||
                phase == LocalVoicePhase.BLOCKED
        ) {
            "Close"
        } else "Cancel"
        cancel.contentDescription = if (cancel.text == "Close") {
            "Close voice input"
        } else "Cancel current voice segment"
        // Runs again because the Start/Retry and Cancel/Close labels just changed, and their
        // widths are measured from that text.
        refreshGeometry(explorationSource.enabled())
        val isProcessing = phase == LocalVoicePhase.PROCESSING ||
            phase == LocalVoicePhase.REFINING ||
            phase == LocalVoicePhase.INSERTING
        // Stop takes priority over Start: with canStop and canRetry both true in LISTENING, only
        // Stop is armed; in PROCESSING, REFINING or INSERTING, neither is armed and the spinner
        // shows.
        stopAllowed = canStop && !isProcessing
        retryAllowed = canRetry && !stopAllowed && !isProcessing
        // Cancel or Close stays available in every rendered phase.
        cancelAllowed = true
        stop.visibility = if (stopAllowed) VISIBLE else GONE
        stop.isEnabled = stopAllowed
        retry.visibility = if (retryAllowed) VISIBLE else GONE
        retry.isEnabled = retryAllowed
        progress.visibility = if (isProcessing) VISIBLE else GONE
        cancel.isEnabled = true
        if (phaseChanged && isAttachedToWindow) {
            // label.contentDescription was just refreshed by updateStatus, which ran after
            // visibility became VISIBLE.
            announceForAccessibility(label.contentDescription)
        }
    }

    /**
     * Hides and disarms the strip and resets the phase to STOPPED; it leaves engine,
     * cleanupEnabled and the exploration listener as they are.
     */
    fun dismiss() {
        visibility = GONE
        stopAllowed = false
        retryAllowed = false
        cancelAllowed = false
        stop.isEnabled = false
        retry.isEnabled = false
        cancel.isEnabled = false
        progress.visibility = GONE
        label.text = ""
        label.contentDescription = null
        label.tooltipText = null
        elapsedMillis = 0L
        meter.level = 0f
        timer.text = ""
        phase = LocalVoicePhase.STOPPED
        title = ""
        detail = ""
    }

    fun setMode(engine: VoiceEngine, cleanupEnabled: Boolean = false) {
        if (disposed) return
        // A local draft always reports the offline engine with cleanup off, whatever the caller
        // passes.
        this.engine = if (localDraft) VoiceEngine.OFFLINE else engine
        this.cleanupEnabled = !localDraft && cleanupEnabled
        updateStatus()
    }

    fun updateTelemetry(sample: VoiceCaptureTelemetry.Sample) {
        if (disposed || visibility != VISIBLE || phase != LocalVoicePhase.LISTENING) return
        // The clock is clamped to 0..300000 ms and never moves backward, so an out-of-order sample
        // cannot rewind it.
        elapsedMillis = maxOf(elapsedMillis, sample.elapsedMillis.coerceIn(0L, 300_000L))
        // NaN or infinite levels become 0; other values are clamped to 0..1.
        meter.level = sample.normalizedLevel.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        updateStatus()
    }

    /**
     * For example, 125400 ms gives 125 s, shown as "2:05".
     */
    private fun clockText(): String {
        val seconds = elapsedMillis / 1_000L
        return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
    }

    /**
     * Exits early while the strip is hidden, which is why render sets visibility before calling
     * it. Each view property is assigned only when it differs, so repeated calls, including the
     * one from onMeasure, leave unchanged views alone.
     */
    private fun updateStatus() {
        if (disposed || visibility != VISIBLE) return
        val recording = phase == LocalVoicePhase.LISTENING ||
            phase == LocalVoicePhase.WAITING_STOP
        val mode = if (engine == VoiceEngine.CLOUD) {
            "AI voice"
        } else if (cleanupEnabled) {
            "Offline + AI"
        } else "Offline"
        val clock = clockText()
        // Label priority: the compact clock while recording, then "mode · Listening" (for example
        // "AI voice · Listening" on CLOUD), otherwise the phase title.
        val status = when {
            recording && compactClock -> if (phase == LocalVoicePhase.WAITING_STOP) {
                "5:00"
            } else clock
            phase == LocalVoicePhase.LISTENING && !localDraft -> "$mode · Listening"
            else -> title
        }
        if (label.text.toString() != status) label.text = status
        val clockSuffix = if (recording) " · $clock of 5:00" else ""
        val summary = if (localDraft) {
            "Offline local draft"
        } else "$mode · AI cleanup " + if (cleanupEnabled) "on" else "off"
        // For example: "Offline · AI cleanup off · Listening · 0:42 of 5:00".
        val description = "$summary · $detail$clockSuffix"
        val timerText = if (recording) clock else ""
        if (timer.text.toString() != timerText) timer.text = timerText
        if (label.contentDescription != description) label.contentDescription = description
        if (label.tooltipText != description) label.tooltipText = description
    }

    /**
     * Space left after the buttons and 18 dp of margins decides what shows. At density 2, 600 px
     * available minus 156 + 124 + 36 leaves 284 px: that is at least 256 px, so the clock is not
     * compact, but it is below 340 px and 360 px, so the meter and icon are hidden.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = View.MeasureSpec.getSize(widthMeasureSpec)
        val recording = phase == LocalVoicePhase.LISTENING ||
            phase == LocalVoicePhase.WAITING_STOP
        val fixedWidth = primarySlot.layoutParams.width + cancel.layoutParams.width + dp(18)
        compactClock = recording && available - fixedWidth < dp(128)
        microphone.visibility = if (available - fixedWidth >= dp(180)) VISIBLE else GONE
        meter.visibility = if (
            recording &&
            phase == LocalVoicePhase.LISTENING &&
            available - fixedWidth >= dp(170)
        ) {
            VISIBLE
        } else {
            GONE
        }
        timer.visibility = if (recording && !compactClock) VISIBLE else GONE
        // Runs before super.onMeasure so the label already holds its compact or full text when the
        // children are measured.
        updateStatus()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun stopExplorationListener() {
        if (listeningForExploration) {
            listeningForExploration = false
            explorationSource.remove(explorationListener)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A disposed strip does not re-register the listener when it is attached again.
        if (disposed) return
        if (!listeningForExploration) {
            listeningForExploration = true
            explorationSource.add(explorationListener)
        }
        // Exploration state may have changed while the strip was detached and unregistered.
        refreshGeometry(explorationSource.enabled())
    }

    override fun onDetachedFromWindow() {
        // Unregistered on detach so the source does not keep calling back into a detached view.
        stopExplorationListener()
        super.onDetachedFromWindow()
    }

    fun dispose() {
        // disposed is set first so the guarded paths stop working before the listener is removed
        // and the state cleared.
        disposed = true
        stopExplorationListener()
        dismiss()
    }

    /** Tiny static icon (not animated) — just a voice/mic mark. */
    private inner class MicrophoneIcon(context: Context) : View(context) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blue
            style = Paint.Style.STROKE
            strokeWidth = 1.8f
            strokeCap = Paint.Cap.ROUND
        }

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * Draws on a 32-unit grid scaled to the shorter side and centred, so the glyph keeps its
         * proportions in any box.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val side = minOf(width.toFloat(), height.toFloat())
            canvas.save()
            canvas.translate((width - side) / 2f, (height - side) / 2f)
            canvas.scale(side / 32f, side / 32f)
            canvas.drawRoundRect(11f, 3f, 21f, 21f, 5f, 5f, ink)
            canvas.drawArc(6f, 9f, 26f, 27f, 0f, 180f, false, ink)
            canvas.drawLine(16f, 27f, 16f, 31f, ink)
            canvas.drawLine(10f, 31f, 22f, 31f, ink)
            canvas.restore()
        }
    }

    private inner class MicrophoneLevel(context: Context) : View(context) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = blue
            strokeCap = Paint.Cap.ROUND
        }
        var level = 0f
            set(value) {
                // Redraws only on an actual change, since telemetry may repeat the same level.
                if (field != value) {
                    field = value
                    invalidate()
                }
            }

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        /**
         * Six bars sit at x = width/7 × (index+1); bar index lights when level ≥ (index+1)/6, so
         * 0.5 lights the first three. Bar height is 65% of the view height times that fraction,
         * with a 2 dp minimum.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val spacing = width / 7f
            ink.strokeWidth = max(1f, spacing * .55f)
            repeat(6) { index ->
                val barLevel = (index + 1) / 6f
                ink.color = if (level >= barLevel) blue else Color.rgb(205, 220, 238)
                val barHeight = (height * .65f * barLevel).coerceAtLeast(dp(2).toFloat())
                canvas.drawLine(spacing * (index + 1), (height - barHeight) / 2f, spacing * (index + 1), (height + barHeight) / 2f, ink)
            }
        }
    }
}
