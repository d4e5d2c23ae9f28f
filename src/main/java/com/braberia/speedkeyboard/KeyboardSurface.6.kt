package com.braberia.speedkeyboard

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.KeyTypography
import com.braberia.speedkeyboard.core.KeyboardGeometry
import com.braberia.speedkeyboard.core.KeyboardGeometry.Box
import com.braberia.speedkeyboard.core.KeyboardIndicators
import com.braberia.speedkeyboard.core.LegendVisibility
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.Theme
import com.braberia.speedkeyboard.runtime.AiWriteIcon
import com.braberia.speedkeyboard.runtime.SettingsShortcutIcon
import kotlin.math.max
import kotlin.math.min

/** Keyboard rendering surface. */
class KeyboardSurface : View {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    internal val traces: MutableMap<Int, GestureTrace> = mutableMapOf()
    internal val bounds = LinkedHashMap<Int, RectF>()
    private val keyInsetRect = RectF()
    private val backgroundRect = RectF()
    private val tracePath = Path()
    private val menuArrowPath = Path()
    private val menuArrowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val statusPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val statusFontMetrics = Paint.FontMetrics()
    private var backgroundBitmap: Bitmap? = null
    internal val density: Float = resources.displayMetrics.density

    override fun onDraw(canvas: Canvas) {
        // Glyph weight is reset at the start of each frame so a weight left over from the last key
        // doesn't carry into this one.
        applyGlyphWeight(emphasized = false)
        val app = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val ap = AppearanceThemes.resolve(profile.appearance, app)
        val dark = AppearanceThemes.isDark(profile.appearance, app)
        val bg = Color.parseColor(ap.background); val key = Color.parseColor(ap.key); val label = Color.parseColor(ap.label)
        val border = Color.parseColor(ap.border); val accent = Color.parseColor(ap.accent); val modifier = Color.parseColor(ap.modifier)
        val secondary = Color.parseColor(ap.secondary); val symbol = Color.parseColor(ap.symbol)
        // The alpha byte of the background color is replaced by the opacity percentage. In Kotlin,
        // `shl` binds looser than `*` and `/`, so the percent is scaled before the shift. For
        // example, 50 gives 50*255/100 = 127 (integer division), which becomes 0x7F000000 ORed
        // onto the RGB.
        canvas.drawColor((bg and 0x00FFFFFF) or (ap.backgroundOpacity * 255 / 100 shl 24))
        backgroundBitmap?.let {
            // The bitmap shares the paint, so its alpha is put back to 255 right after drawing.
            paint.alpha = ap.backgroundOpacity * 255 / 100
            backgroundRect.set(0f, 0f, width.toFloat(), height.toFloat())
            canvas.drawBitmap(it, null, backgroundRect, paint)
            paint.alpha = 255
        }
        if (ap.pattern != "none") {
            paint.color = border; paint.strokeWidth = density
            var y = KeyboardGeometry.headerInset(density, settings.options.zoom)
            // Rows start below the header inset and repeat every 16dp. Any pattern other than
            // "lines" draws dots spaced 16dp apart, starting 8dp from the left.
            while (y < height) { if (ap.pattern == "lines") canvas.drawLine(0f, y, width.toFloat(), y, paint) else { var x = 8 * density; while (x < width) { canvas.drawCircle(x, y, density, paint); x += 16 * density } }; y += 16 * density }
        }
        paint.color = if (ap.customColors || !dark && ap.theme != Theme.HIGH_CONTRAST && !ap.highContrast) Color.parseColor(
            ap.modifier,
        ) else Color.WHITE
        paint.textSize = 12f * density; paint.textAlign = Paint.Align.LEFT
        // Only the first repeating action is described, even if several pointers repeat.
        val repeat = repeatActions.values.firstOrNull()
        val repeatStatus = if (repeat is Action.Control) when (repeat.command) { Command.BACKSPACE -> "Deleting previous grapheme"; Command.DELETE_FORWARD -> "Deleting next grapheme"; Command.DELETE_PREVIOUS_WORD -> "Deleting previous word"; Command.DELETE_NEXT_WORD -> "Deleting next word"; else -> "Moving cursor / selection" } else ""
        val safeStatus = safeDeleteStatus() ?: scrubStatus()
        // Status priority is safe-delete, then scrub, then the repeat description, then the
        // preview, then the phrase-grid hint. An empty result hides the status bar.
        val status = safeStatus ?: repeatStatus.ifEmpty { preview.ifEmpty { if (phrasePointer != null) "Choose a phrase · leave grid to cancel" else "" } }
        val aiSpace = leftSpaceId()
        bounds.forEach { (id, r) ->
            val p = id % 100
            // This returns before canvas.save() below, so no restore is owed. Position 16 draws
            // only its text and never gets a key body.
            if (p == 16) { applyGlyphWeight(emphasized = false); paint.color = label; paint.textAlign = Paint.Align.CENTER; paint.textSize = 13 * density; canvas.drawText("Exit Zoom", r.centerX(), 18 * density, paint); return@forEach }
            paint.color = if (id == accessibilityFocus) accent else if (phrasePointer != null && phraseSlot == p) accent else key
            if (selectionModeArmed && p == 13 && id != accessibilityFocus) paint.color = KeyboardIndicators.selectionTint(paint.color)
            // The inset is the gap or 12% of the shorter side, whichever is smaller, so small keys
            // never shrink to nothing. For example, a 4dp gap at density 2 is 8px, but on a 50x40
            // key 0.12*40 = 4.8px wins.
            keyInsetRect.set(r); val inset = minOf(ap.gapDp * density, minOf(r.width(), r.height()) * 0.12f); keyInsetRect.inset(inset, inset)
            canvas.drawRoundRect(keyInsetRect, ap.radiusDp * density, ap.radiusDp * density, paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = density; paint.color = border; canvas.drawRoundRect(keyInsetRect, ap.radiusDp * density, ap.radiusDp * density, paint); paint.style = Paint.Style.FILL
            // Alpha is applied after the color because setting the color also overwrites alpha.
            // Label opacity is a percent mapped to 0..255.
            paint.color = label; paint.alpha = ap.labelOpacity * 255 / 100; paint.textAlign = Paint.Align.CENTER
            val tap = displayAction(id, Gesture.Tap)
            // Letters are emphasized only on positions 0–8, digits on 0–8 or 14, and neither while
            // the phrase grid is open.
            val emphasizedPrimary = (p < 9 && phrasePointer == null && KeyTypography.isLetter(tap)) ||
                ((p < 9 || p == 14) && phrasePointer == null && KeyTypography.isDigit(tap))
            applyGlyphWeight(emphasizedPrimary)
            val archivoVowel = p < 9 && phrasePointer == null && KeyTypography.isLetter(tap)
            if (archivoVowel || phrasePointer == null && tap is Action.Control && tap.command in listOf(Command.NUMERIC, Command.BACKSPACE)) applyMainLetterWeight()
            // Perimeter legends show only when at least one drag on the key has a visible action.
            val hasLegend = (p < 9 || p == 10 || (p == 14 && isNumeric(id))) && !settings.options.blank && phrasePointer == null && dragGestures.any { gesture ->
                LegendVisibility.visible(
                    displayAction(id, gesture), ap, symbols,
                )
            }
            // Non-emphasized keys at position 9 and above use a 16sp base instead of the theme
            // text size.
            val primarySp = KeyTypography.primarySp(if (p >= 9 && !emphasizedPrimary) 16f else ap.textSizeSp, emphasizedPrimary)
            paint.textSize = min(resources.displayMetrics.scaledDensity * primarySp, KeyboardGeometry.primaryLimit(keyInsetRect.width(), keyInsetRect.height(), hasLegend, emphasizedPrimary))
            // Every key is drawn clipped to its inset rect. This save must be matched by the
            // restore at the end of the key, so nothing between them may leave the lambda early.
            canvas.save(); canvas.clipRect(keyInsetRect)
            val text = when {
                // Phrase slots map to settings.phrases[phraseBank + p]. Private mode or disabled
                // preview shows only a 1-based slot number. A blank phrase label falls back to the
                // first 14 characters of the text.
                phrasePointer != null && p < 9 -> settings.phrases[phraseBank + p].let { if (privateMode || !allowPhrasePreview) "Phrase ${p + 1}" else it.label.ifBlank { it.text.take(14) } }
                else -> keyLabel(id, tap)
            }
            val primaryWidth = keyInsetRect.width() * (if (hasLegend) 0.52f else 0.88f)
            // The label is scaled down to fit 52% of the key width when legends surround it, or
            // 88% when they don't. For example, with a 100px key and legends, text measuring 70px
            // gets textSize *= 52/70.
            if (paint.measureText(text) > primaryWidth) paint.textSize *= primaryWidth / paint.measureText(text)
            if (settings.options.blank && ap.blankCenterMarker && p == 4) { paint.style = Paint.Style.STROKE; paint.strokeWidth = density; canvas.drawCircle(r.centerX(), r.centerY(), 3 * density, paint); paint.style = Paint.Style.FILL }
            if (phrasePointer != null && p < 9 && !privateMode && allowPhrasePreview) drawPhraseIcon(canvas, settings.phrases[phraseBank + p].icon, r.left + 14 * density, r.top + 14 * density, 8 * density)
            // In blank mode, positions 0–8 draw no primary glyph unless the phrase grid is open.
            if (!settings.options.blank || p >= 9 || phrasePointer != null) {
                if (KeyboardIndicators.shift(tap, shiftIndicatorMode)) drawActiveShift(canvas, keyInsetRect, KeyboardGeometry.centerBand(keyInsetRect.width(), keyInsetRect.height(), hasLegend))
                else if (tap == Action.Control(Command.HIDE_KEYBOARD)) drawPointingHand(canvas, r.centerX() + keyInsetRect.width() * 0.12f, r.centerY(), min(20 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.28f), paint)
                else if (tap == Action.Control(Command.ENTER)) drawEnterIcon(canvas, r.centerX(), r.centerY(), min(20 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.28f), paint)
                else if (aiSpace == id) drawFittedInk(canvas, text, keyInsetRect, Box(keyInsetRect.width() * 0.08f, keyInsetRect.height() * 0.36f, keyInsetRect.width() * 0.92f, keyInsetRect.height() * 0.94f))
                else if (emphasizedPrimary) drawFittedInk(canvas, text, keyInsetRect, KeyboardGeometry.centerBand(keyInsetRect.width(), keyInsetRect.height(), hasLegend)) else canvas.drawText(text, r.centerX(), r.centerY() + paint.textSize * 0.33f, paint)
            }
            if (p == 9 && !settings.options.blank && displayAction(id, Gesture.Drag(Direction.W)) == Action.Control(Command.MENU)) {
                applyGlyphWeight(emphasized = false)
                paint.textSize = min(resources.displayMetrics.scaledDensity * 11f, keyInsetRect.height() * 0.18f); paint.color = modifier; drawFittedInk(canvas, "Menu", keyInsetRect, Box(keyInsetRect.width() * 0.02f, keyInsetRect.height() * 0.35f, keyInsetRect.width() * 0.38f, keyInsetRect.height() * 0.65f))
                // This copies the current color, alpha and typeface from the shared paint. The
                // stroke settings below then stay off the shared paint.
                menuArrowPaint.set(paint)
                menuArrowPaint.style = Paint.Style.STROKE
                menuArrowPaint.strokeWidth = min(density * 1.0f, keyInsetRect.height() * 0.020f)
                menuArrowPaint.strokeCap = Paint.Cap.ROUND
                menuArrowPaint.strokeJoin = Paint.Join.ROUND
                val start = keyInsetRect.left + keyInsetRect.width() * 0.12f
                val end = keyInsetRect.left + keyInsetRect.width() * 0.28f
                val center = keyInsetRect.top + keyInsetRect.height() * 0.67f
                val headSize = min(keyInsetRect.width() * 0.044f, keyInsetRect.height() * 0.044f)
                // The shaft stops 0.7 of the head size inside the triangle, so its round cap is
                // covered by the filled head.
                canvas.drawLine(end, center, start + 0.70f * headSize, center, menuArrowPaint)
                // rewind() reuses the path each frame instead of allocating a new one.
                menuArrowPath.rewind()
                menuArrowPath.moveTo(start, center)
                menuArrowPath.lineTo(start + headSize, center - headSize)
                menuArrowPath.lineTo(start + headSize, center + headSize)
                menuArrowPath.close()
                menuArrowPaint.style = Paint.Style.FILL
                canvas.drawPath(menuArrowPath, menuArrowPaint)
            }
            val hintRect = aiSpaceHintRect(id)
            // hintReserve is the span from the hint's left edge to the key's right edge. The
            // status text on this key must not run into it.
            val hintReserve = hintRect?.let { keyInsetRect.right - it.left } ?: 0f; if (hintRect != null) {
                val hintLabel = aiHintLabel(); val hintScale = 0.80f
                paint.color = Color.rgb(235, 242, 255); paint.alpha = 255; paint.style = Paint.Style.FILL
                canvas.drawRoundRect(hintRect, 4 * density * hintScale, 4 * density * hintScale, paint)
                applyGlyphWeight(emphasized = false)
                paint.textAlign = Paint.Align.CENTER; paint.color = Color.rgb(34, 87, 219)
                paint.textSize = aiHintFontSize(keyInsetRect)
                val hintPadding = min(4f * density * hintScale, hintRect.width() * 0.10f)
                drawFittedInk(canvas, hintLabel, hintRect, Box(hintPadding, hintRect.height() * 0.09f, hintRect.width() - hintPadding, hintRect.height() * 0.91f))
                // The hint is drawn fully opaque, so the label opacity is restored for the drawing
                // that follows on this key.
                paint.alpha = ap.labelOpacity * 255 / 100
            }
            // The status width subtracts padding on both sides, the hint's width, and the
            // selection mark's width. It is floored at 0 so narrow keys can't pass a negative
            // width to ellipsize. FontMetrics.top is negative, so subtracting it puts the text's
            // top 4% below the key top.
            if (aiSpace == id) { applyGlyphWeight(emphasized = false); paint.textAlign = Paint.Align.LEFT; paint.textSize = min(resources.displayMetrics.scaledDensity * 11f, keyInsetRect.height() * 0.22f); paint.color = label; paint.alpha = 230; val statusPad = min(6 * density, keyInsetRect.width() * 0.05f); val markReserve = if (selectionModeArmed) min(20 * density, keyInsetRect.width() * 0.18f) else 0f; val textWidth = (keyInsetRect.width() - 2 * statusPad - hintReserve - markReserve).coerceAtLeast(0f); val statusText = persistentStatus(); statusPaint.set(paint); val fitted = TextUtils.ellipsize(statusText, statusPaint, textWidth, TextUtils.TruncateAt.END).toString(); paint.getFontMetrics(statusFontMetrics); canvas.drawText(fitted, keyInsetRect.left + statusPad, keyInsetRect.top + keyInsetRect.height() * 0.04f - statusFontMetrics.top, paint); paint.textAlign = Paint.Align.CENTER; paint.alpha = ap.labelOpacity * 255 / 100 }
            if (p == 12 && !settings.options.blank && ap.showModifiers && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.EMOJI)) {
                val iconRadius = min(7 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.105f) * enterShortcutIconScale
                val faceLeft = keyInsetRect.left + keyInsetRect.width() * 0.19f
                val faceTop = keyInsetRect.top + keyInsetRect.height() * 0.21f
                paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; paint.style = Paint.Style.STROKE; paint.strokeWidth = maxOf(density, iconRadius * 0.14f)
                canvas.drawCircle(faceLeft, faceTop, iconRadius, paint)
                // Android angles run clockwise from 3 o'clock, so a 140° sweep from 20° traces the
                // lower curve of the face.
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
            if (p == 11 && !settings.options.blank && ap.showModifiers && phrasePointer == null) { paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; listOf(Direction.NW to Command.UNDO, Direction.NE to Command.REDO).forEach { (d, c) -> if (displayAction(id, Gesture.Drag(d)) == Action.Control(c)) { paint.textSize = min(resources.displayMetrics.scaledDensity * 15f, keyInsetRect.height() * 0.23f); drawFittedInk(canvas, if (d == Direction.NW) "↶" else "↷", keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) } } }
            if (p == 11 && !settings.options.blank && ap.showModifiers && phrasePointer == null) { paint.color = modifier; paint.alpha = ap.labelOpacity * 255 / 100; listOf(Direction.SW to Command.PHRASES, Direction.SE to Command.MACROS).forEach { (d, c) -> if (displayAction(id, Gesture.Drag(d)) == Action.Control(c)) { drawUtilityLegendIcon(canvas, c, r.centerX() + (if (d == Direction.SW) -1f else 1f) * keyInsetRect.width() * 0.34f, r.centerY() + keyInsetRect.height() * 0.34f, min(5f * 1.0f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) } } }
            if (selectionModeArmed && p == 13) drawSelectionIndicator(canvas, keyInsetRect)
            // The reminder dot appears only when modifier legends are hidden (blank mode or
            // showModifiers off). Otherwise the legend itself shows the reminder action.
            if (remindersDue && phrasePointer == null && displayAction(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REMINDERS) && (settings.options.blank || !ap.showModifiers)) { paint.color = Color.rgb(208, 42, 48); paint.alpha = 255; canvas.drawCircle(keyInsetRect.right - min(6f * density, keyInsetRect.width() * 0.10f), keyInsetRect.top + min(6f * density, keyInsetRect.height() * 0.10f), min(3 * density, keyInsetRect.height() * 0.05f), paint) }
            // Direction.entries, legendOffsets and dragGestures are all indexed by the same i, so
            // the three lists must stay in the same order and length. Legend labels are cut to 4
            // characters and shrunk to fit 25% of the key width. Icons sit 0.34 of the inset width
            // and height away from the key center.
            if ((p < 9 || p == 10 || (p == 14 && isNumeric(id))) && !settings.options.blank && phrasePointer == null) { paint.textSize = ap.legendSizeSp * resources.displayMetrics.scaledDensity; Direction.entries.forEachIndexed { i, d -> legendOffsets[i].let { (dx, dy) -> dragGestures[i].let { gesture -> val action = displayAction(id, gesture); if (LegendVisibility.visible(action, ap, symbols)) { val letter = KeyTypography.isLetter(action); val number = KeyTypography.isDigit(action); applyGlyphWeight(letter || number); paint.textSize = min(KeyTypography.secondarySp(ap.legendSizeSp, primarySp, letter, number) * resources.displayMetrics.scaledDensity, KeyboardGeometry.legendLimit(keyInsetRect.width(), keyInsetRect.height(), letter)); paint.color = when (action) { is Action.Control -> modifier; is Action.Text -> if (action.value.any(Char::isLetter)) secondary else symbol; else -> symbol }; paint.alpha = ap.labelOpacity * 255 / 100; val labelText = KeyTypography.secondaryLabel(action, actionLabel(id, gesture, action)).take(4); if (paint.measureText(labelText) > keyInsetRect.width() * 0.25f) paint.textSize *= keyInsetRect.width() * 0.25f / paint.measureText(labelText); if (action == Action.Control(Command.REMINDERS)) drawReminderIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(7 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.10f), paint) else if (action == Action.Control(Command.LEARN_SPEED)) drawLearnIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action == Action.Control(Command.CALENDAR)) drawCalendarIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action is Action.Control && action.command in listOf(Command.GAMES, Command.CALCULATOR, Command.SYMBOLS)) drawUtilityLegendIcon(canvas, action.command, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(5f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.075f), paint) else if (action == Action.Control(Command.NOTEPAD)) drawNotepadIcon(canvas, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(6f * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.09f), paint) else if (KeyboardIndicators.shift(action, shiftIndicatorMode)) drawActiveShift(canvas, keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) else if (p == 10 && d in listOf(Direction.NW, Direction.N, Direction.S, Direction.SW) && action == Action.Control(when (d) { Direction.NW -> Command.SELECT_CUT_ALL; Direction.N -> Command.COPY; Direction.S -> Command.PASTE; else -> Command.VOICE })) drawShortcutIcon(canvas, d, r.centerX() + dx * keyInsetRect.width() * 0.34f, r.centerY() + dy * keyInsetRect.height() * 0.34f, min(8 * density, minOf(keyInsetRect.width(), keyInsetRect.height()) * 0.12f), paint) else drawFittedInk(canvas, labelText, keyInsetRect, KeyboardGeometry.legendBand(keyInsetRect.width(), keyInsetRect.height(), d)) } } } } }
            // This matches the save above. Alpha and weight are reset so the next key starts from
            // the same state.
            canvas.restore(); paint.alpha = 255; applyGlyphWeight(emphasized = false)
        }
        if (ap.traceEnabled && !settings.options.reduceMotion && ap.traceWidthDp > 0) {
            paint.color = Color.parseColor(ap.trace)
            paint.alpha = ap.traceOpacity * 255 / 100; paint.strokeWidth = ap.traceWidthDp * density
            paint.strokeCap = Paint.Cap.ROUND; paint.strokeJoin = Paint.Join.ROUND
            // At most the last 128 points are drawn. A single-point trace gets no path but can
            // still get an endpoint dot.
            traces.values.forEach { trace ->
                val points = trace.recentPoints(128); paint.style = Paint.Style.STROKE; if (points.size > 1) {
                tracePath.rewind()
                tracePath.moveTo(points[0].x, points[0].y)
                for (index in 1 until points.size) tracePath.lineTo(points[index].x, points[index].y)
                canvas.drawPath(tracePath, paint)
            }
                // The endpoint dot is skipped when touch dots are on, because those already mark
                // the last point.
                if (ap.traceEndpoint && !ap.touchDot) points.lastOrNull()?.let { endpoint ->
                    paint.style = Paint.Style.FILL
                    canvas.drawCircle(endpoint.x, endpoint.y, max(3f * density, paint.strokeWidth * 0.75f), paint)
                }
            }
            // The shared paint is put back to fill style, butt cap, miter join and full alpha for
            // the drawing that follows.
            paint.style = Paint.Style.FILL
            paint.strokeCap = Paint.Cap.BUTT
            paint.strokeJoin = Paint.Join.MITER
            paint.alpha = 255
        }
        // Each trace gets a dot at its first and last point, with diameter touchDotSizeDp.
        if (ap.touchDot) { paint.style = Paint.Style.FILL; paint.color = Color.parseColor(ap.trace); paint.alpha = ap.traceOpacity * 255 / 100; traces.values.forEach { t -> val a = t.firstPoint; val b = t.lastPoint; canvas.drawCircle(a.x, a.y, ap.touchDotSizeDp * density / 2f, paint); canvas.drawCircle(b.x, b.y, ap.touchDotSizeDp * density / 2f, paint) } }
        drawPracticeCue(canvas, key)
        // The bar is 28dp tall. In zoom mode it stops 96dp short of the right edge. Safe-delete
        // status uses a dark red background and other status a dark blue one. The text is
        // ellipsized to the width minus 8dp padding on each side.
        if (status.isNotEmpty()) { val w = if (settings.options.zoom) (width - 96 * density).coerceAtLeast(0f) else width.toFloat(); canvas.save(); canvas.clipRect(0f, 0f, w, 28 * density); paint.style = Paint.Style.FILL; paint.alpha = 255; paint.isFakeBoldText = false; paint.color = Color.rgb(if (safeStatus != null) 114 else 25, if (safeStatus != null) 22 else 38, if (safeStatus != null) 22 else 59); canvas.drawRect(0f, 0f, w, 28 * density, paint); paint.color = Color.WHITE; paint.textSize = 12f * density; paint.textAlign = Paint.Align.LEFT; statusPaint.set(paint); val fitted = TextUtils.ellipsize(status, statusPaint, (w - 16 * density).coerceAtLeast(0f), TextUtils.TruncateAt.END).toString(); canvas.drawText(fitted, 8 * density, 18 * density, paint); canvas.restore() }
    }

}
