/*
 * Draws a typing target and the user's progress against it in one of three states: a paused
 * message, a sentence mode with wrapped lines coloured per character, or a bubble that falls as
 * fraction grows. Callers push state through the properties. Each setter that matters refreshes
 * the accessibility description and redraws, and those that can change the height also request a
 * new measure. content() picks the text to show and lines() wraps it, and both onMeasure and
 * onDraw go through them with the one shared paint. Because that paint is changed all through
 * drawing, each block sets its size, typeface and colour before use.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max
import kotlin.math.min

internal class DropCanvas(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Multiplier for dp-based sizes, gaps and strokes.
     */
    private val density: Float = resources.displayMetrics.density
    /**
     * Multiplier for text sizes, so text follows the user's font scale as well as the screen
     * density.
     */
    private val scaled: Float = resources.displayMetrics.scaledDensity
    /**
     * No equality check here, so assigning the same target still re-describes, re-measures and
     * redraws.
     */
    var target = ""
        set(value) { field = value; describeTarget(); requestLayout(); invalidate() }
    var entered = ""
        set(value) { if (field != value) { field = value; describeTarget(); invalidate() } }
    /**
     * In sentence mode the cursor picks which three-line block is shown, so the measured height
     * can change with it.
     */
    var cursor = 0
        set(value) { if (field != value) { field = value; describeTarget(); if (dynamic) requestLayout(); invalidate() } }
    var notice = ""
        set(value) { if (field != value) { field = value; describeTarget(); invalidate() } }
    var error = false
        set(value) { if (field != value) { field = value; invalidate() } }
    var dynamic = false
        set(value) { field = value; describeTarget(); requestLayout(); invalidate() }
    /**
     * Has no setter, so a change only shows up in the caption at the next redraw.
     */
    var untimed = false
    /**
     * Fall progress of the bubble; onDraw reads it only outside sentence mode.
     */
    var fraction = 0f
        set(value) { if (field != value) { field = value; invalidate() } }
    var paused = false
        set(value) { field = value; describeTarget(); invalidate() }

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)
        // Floor of 136dp; onMeasure never reports a height below this.
        minimumHeight = (136 * density).toInt()
    }

    /**
     * Builds the spoken description from the current mode. Sentence mode speaks only the last 80
     * typed characters to keep it bounded. The other mode reports the code-point count of entered
     * as the number of letters matched.
     */
    private fun describeTarget() {
        contentDescription = when {
            paused -> "Paused. Tap Resume when ready."
            dynamic -> "Sentence: ${content().second}. Typed: ${entered.takeLast(80)}. Cursor position $cursor." +
                if (notice.isNotEmpty()) " $notice" else ""
            else -> "Target: $target. ${entered.codePointCount(0, entered.length)} letters matched." +
                if (notice.isNotEmpty()) " $notice" else ""
        }
    }

    /**
     * Uses the current width; before layout this is 0, so content() falls back to a 320dp width.
     */
    private fun content(): Pair<Int, String> = content(width)

    // In sentence mode, returns the block of up to three wrapped lines that contains the cursor,
    // together with the offset of that block in the target.
    private fun content(contentWidth: Int): Pair<Int, String> {
        if (!dynamic) return 0 to target
        if (target.isEmpty()) return 0 to ""
        // Uses the same size and typeface as the sentence drawing, so breakText measures lines
        // exactly as they will be drawn.
        paint.textSize = 24 * scaled
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Subtracts 32dp for the 16dp padding on each side.
        val wrappedLines = lines(target, (contentWidth.takeIf { it > 0 } ?: (320 * density).toInt()) - 32 * density)
        val safeCursor = cursor.coerceIn(0, target.length)
        val currentLine = wrappedLines.indexOfLast { it.first <= safeCursor }.coerceAtLeast(0)
        val firstLine = (currentLine / 3) * 3
        val start = wrappedLines[firstLine].first
        val end = if (firstLine + 3 < wrappedLines.size) wrappedLines[firstLine + 3].first else target.length
        return start to target.substring(start, end)
    }

    // Wraps text to the given width, breaking at newlines or word boundaries where possible.
    private fun lines(text: String, maxWidth: Float): List<Pair<Int, String>> {
        val result = mutableListOf<Pair<Int, String>>()
        var start = 0
        while (start < text.length) {
            // The coerceAtLeast calls make sure each pass advances by at least one char, even if
            // the width is below one glyph.
            var end = (start + paint.breakText(text, start, text.length, true, maxWidth.coerceAtLeast(1f), null).coerceAtLeast(1))
                .coerceAtMost(text.length)
            // Backs off one char so a surrogate pair is never split across two lines.
            if (end < text.length && Character.isHighSurrogate(text[end - 1]) &&
                Character.isLowSurrogate(text[end])
            ) end--
            if (end == start) end = start + Character.charCount(text.codePointAt(start))
            // A newline inside the range ends the line just after it; the newline stays in that
            // line's text.
            val newline = text.indexOf('\n', start).takeIf { it in start until end }
            if (newline != null) end = newline + 1
            else if (end < text.length && !text[end - 1].isWhitespace() && !text[end].isWhitespace()) {
                var lastSpace = end
                while (lastSpace > start && !text[lastSpace - 1].isWhitespace()) lastSpace--
                if (lastSpace > start) end = lastSpace
            }
            result += start to text.substring(start, end)
            start = end
        }
        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = MeasureSpec.getSize(widthMeasureSpec)
        paint.textSize = 24 * scaled
        // The block from content() is wrapped again to count its lines, with a minimum of one so
        // an empty target still gets height.
        val lineCount = if (dynamic) lines(content(measuredWidth).second, measuredWidth - 32 * density).size.coerceAtLeast(1) else 1
        // Example at density and font scale 2: the text is 48px, and 3 lines give 88 + 259.2 + 28
        // = 375px. Outside sentence mode, max(320, 260.2) gives 320px.
        val natural = if (dynamic) {
            (44 * density + lineCount * paint.textSize * 1.8f + 14 * density).toInt()
        } else max(160 * density, 34 * scaled * 1.65f + 74 * density).toInt()
        val height = max(natural, minimumHeight)
        setMeasuredDimension(
            resolveSize(measuredWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (width < 1 || height < 1) return
        // Inset by half a dp so the stroke drawn on the box edge is not clipped.
        val box = RectF(0.5f * density, 0.5f * density, width - 0.5f * density, height - 0.5f * density)
        paint.style = Paint.Style.FILL
        paint.color = if (dynamic) Color.WHITE else Color.rgb(240, 245, 255)
        canvas.drawRoundRect(box, 18 * density, 18 * density, paint)
        paint.style = Paint.Style.STROKE
        // An error thickens the border to 3dp and turns it red.
        paint.strokeWidth = if (error) 3 * density else density
        paint.color = if (error) Color.rgb(170, 50, 40) else Color.rgb(216, 227, 242)
        canvas.drawRoundRect(box, 18 * density, 18 * density, paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        if (paused) {
            paint.color = Color.rgb(23, 44, 64)
            paint.textSize = 18 * scaled
            lines("Paused · tap Resume", width - 32 * density).forEachIndexed { index, line ->
                canvas.drawText(line.second, 16 * density, 30 * density + index * paint.textSize * 1.4f, paint)
            }
            return
        }
        val (offset, targetLine) = content()
        if (dynamic) {
            paint.textSize = 11 * scaled
            paint.color = Color.rgb(83, 103, 123)
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("Type the sentence", 16 * density, 23 * density, paint)
            paint.textSize = 24 * scaled
            paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            val lineHeight = paint.textSize * 1.8f
            // ascent() is negative, so the top of the first line's glyphs sits about 34dp below
            // the view's top.
            val baseline = 34 * density - paint.ascent()
            lines(targetLine, width - 32 * density).forEachIndexed { lineIndex, line ->
                val lineStart = offset + line.first
                var x = 16 * density
                var index = 0
                while (index < line.second.length) {
                    val characterStart = lineStart + index
                    val codePoint = line.second.codePointAt(index)
                    val character = String(Character.toChars(codePoint))
                    val y = baseline + lineIndex * lineHeight
                    val characterWidth = paint.measureText(character)
                    // The highlight is at least 8dp wide so a space or narrow glyph under the
                    // cursor stays visible.
                    if (characterStart == cursor) {
                        paint.color = Color.rgb(220, 232, 255)
                        canvas.drawRoundRect(
                            x - density, y + paint.ascent() - 2 * density,
                            x + characterWidth.coerceAtLeast(8 * density) + density,
                            y + paint.descent() + 2 * density,
                            4 * density, 4 * density, paint,
                        )
                    }
                    // Entered is compared with the target by index, so a character counts as
                    // correct only if the same code point was typed at that exact position.
                    val correct = characterStart < entered.length && entered.startsWith(character, characterStart)
                    val wrong = characterStart < entered.length && !correct
                    paint.color = when {
                        wrong -> Color.rgb(170, 50, 40)
                        correct -> Color.rgb(20, 117, 92)
                        // The cursor colour applies only to characters not yet typed, because
                        // typed ones are already coloured right or wrong.
                        characterStart == cursor -> Color.rgb(32, 78, 172)
                        else -> Color.rgb(104, 123, 145)
                    }
                    // A mistyped character is drawn as typed, with the expected one shown small above it.
                    val displayed = if (wrong && characterStart < entered.length) {
                        String(Character.toChars(entered.codePointAt(characterStart)))
                    } else character
                    if (wrong) {
                        val previousTextSize = paint.textSize
                        // The expected character is drawn at 10sp above the typed one, with a
                        // space spelled out as "Space".
                        paint.textSize = 10 * scaled
                        canvas.drawText(
                            if (character == " ") "Space" else character,
                            x, y - previousTextSize * 0.85f, paint,
                        )
                        paint.textSize = previousTextSize
                    }
                    canvas.drawText(displayed, x, y, paint)
                    if (characterStart == cursor || wrong) {
                        paint.color = if (wrong) Color.rgb(170, 50, 40) else Color.rgb(49, 95, 196)
                        canvas.drawRect(x, y + 3 * density, x + characterWidth.coerceAtLeast(8 * density),
                            y + 5 * density, paint)
                    }
                    x += characterWidth
                    // Advances by the UTF-16 length, so a surrogate pair moves the index by two.
                    index += character.length
                }
            }
            return
        }
        val textLine = targetLine
        val captionHeight = 30 * density
        // A single code point gets the larger 34sp size, and anything longer gets 27sp.
        paint.textSize = (if (textLine.codePointCount(0, textLine.length) == 1) 34 else 27) * scaled
        // The bubble is 1.65 times the text size and at least 58dp tall. It is at least as wide as
        // it is tall, and at most the view width minus 24dp.
        val bubbleHeight = (paint.textSize * 1.65f).coerceAtLeast(58 * density)
        val bubbleWidth = (paint.measureText(textLine) + 34 * density).coerceAtLeast(bubbleHeight)
            .coerceAtMost(width - 24 * density)
        val centre = width / 2f
        // The bubble falls from the top towards the caption line as fraction goes from 0 to 1.
        val top = 16 * density + fraction * (height - captionHeight - bubbleHeight - 21 * density)
            .coerceAtLeast(0f)
        // The fall distance is clamped at zero, so a short view keeps the bubble at 16dp. Example
        // at density 2 with a 320px height and a 116px bubble: it travels 320 - 60 - 116 - 42 =
        // 102px, so at fraction 0.5 top is 83px. Above the bubble, 4dp dashes every 9dp mark the
        // path down to 6dp short of it.
        paint.color = Color.rgb(191, 208, 234)
        paint.strokeWidth = 1.5f * density
        var markY = 12 * density
        while (markY < top - 6 * density) {
            canvas.drawLine(centre, markY, centre, min(markY + 4 * density, top - 6 * density), paint)
            markY += 9 * density
        }
        paint.color = if (error) Color.rgb(164, 48, 40) else Color.rgb(40, 90, 197)
        canvas.drawRoundRect(centre - bubbleWidth / 2f, top, centre + bubbleWidth / 2f,
            top + bubbleHeight, 16 * density, 16 * density, paint)
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.WHITE
        paint.typeface = Typeface.DEFAULT_BOLD
        // Shrinks in 1dp steps until the text fits with 8dp on each side, stopping at 12sp.
        while (paint.measureText(textLine) > bubbleWidth - 16 * density && paint.textSize > 12 * scaled) {
            paint.textSize -= density
        }
        // Centres the glyphs vertically in the bubble.
        val baseline = top + bubbleHeight / 2f - (paint.ascent() + paint.descent()) / 2f
        // Finds the centred start x once, then draws glyph by glyph with left alignment.
        var x = centre - paint.measureText(textLine) / 2f
        var index = 0
        paint.textAlign = Paint.Align.LEFT
        while (index < textLine.length) {
            val character = String(Character.toChars(textLine.codePointAt(index)))
            val characterWidth = paint.measureText(character)
            // Letters typed correctly at the same index are tinted green.
            paint.color = if (index < entered.length && entered.startsWith(character, index)) {
                Color.rgb(195, 255, 214)
            } else Color.WHITE
            canvas.drawText(character, x, baseline, paint)
            // Underlines the next letter to type, but only when entered ends exactly at the start
            // of this code point.
            if (index == entered.length) {
                paint.color = Color.rgb(255, 220, 109)
                canvas.drawRect(x, baseline + 4 * density, x + characterWidth,
                    baseline + 6 * density, paint)
            }
            x += characterWidth
            index += character.length
        }
        paint.textAlign = Paint.Align.CENTER
        paint.strokeWidth = 1.5f * density
        paint.color = Color.rgb(145, 168, 196)
        // The caption line is drawn as 6dp dashes every 11dp, 14dp in from each side.
        var dash = 14 * density
        while (dash < width - 14 * density) {
            canvas.drawLine(dash, height - captionHeight, min(dash + 6 * density, width - 14 * density),
                height - captionHeight, paint)
            dash += 11 * density
        }
        paint.textSize = 11 * scaled
        paint.typeface = Typeface.DEFAULT
        paint.color = Color.rgb(83, 103, 123)
        // A notice takes priority, then the progress count, then the untimed hint, and the default
        // prompt comes last.
        var caption = when {
            notice.isNotEmpty() -> notice
            entered.isNotEmpty() ->
                "${entered.codePointCount(0, entered.length)} / ${target.codePointCount(0, target.length)} letters matched"
            untimed -> "Type the target at your own pace"
            else -> "Type it before this line"
        }
        // Shrinks by 1dp steps until the caption fits, stopping at 9sp.
        while (paint.measureText(caption) > width - 24 * density && paint.textSize > 9 * scaled) paint.textSize -= density
        canvas.drawText(caption, centre, height - 10 * density, paint)
    }
}
