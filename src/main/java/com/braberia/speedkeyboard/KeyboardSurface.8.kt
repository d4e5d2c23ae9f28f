package com.braberia.speedkeyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.GestureTrace
import com.braberia.speedkeyboard.core.config.Profile
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// This file shows part of the KeyboardSurface class: the drawing of utility legend,
// notepad, shortcut and phrase icons, plus hit testing, hold timers and delete-circle
// override checks. Members declared in other parts and used here:
//   profile: Profile
//   fun isNumeric(id: Int): Boolean
class KeyboardSurface(context: Context) : View(context) {
    private var commitGeneration = 0L
    private val bounds = linkedMapOf<Int, RectF>()
    private val handler = Handler(Looper.getMainLooper())
    private val timers = mutableMapOf<Int, Runnable>()
    /**
     * Pixels per dp, used as the lower bound for stroke widths.
     */
    private val density = resources.displayMetrics.density

    private fun drawUtilityLegendIcon(
        c: Canvas,
        command: Command,
        x: Float,
        y: Float,
        baseRadius: Float,
        p: Paint,
    ) {
        // Every shape below scales with r. A base radius of 10 gives 11 for GAMES and 12.5 for
        // SYMBOLS.
        val r = when (command) {
            Command.GAMES -> baseRadius * 1.1f
            Command.SYMBOLS -> baseRadius * 1.25f
            else -> baseRadius
        }
        // This works on a copy, so the caller's paint keeps its style. The stroke never drops
        // below 0.7 dp: with density 2 and r 10, max(1.4, 1.2) gives 1.4.
        val q = Paint(p).apply {
            style = Paint.Style.STROKE
            strokeWidth = Math.max(density * 0.7f, r * 0.12f)
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        when (command) {
            Command.SYMBOLS -> {
                // This is a square with half-side 0.695r around the centre.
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
                // The heart is filled, then the style is switched back to stroke.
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
                // This local p shadows the paint parameter; q is still the paint used.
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
     * points are x,y pairs in units of r, offset from the centre. The count must be even and at
     * least two, or indexing at i + 1 throws.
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

    private fun drawNotepadIcon(c: Canvas, x: Float, y: Float, r: Float, p: Paint) {
        // The caller's paint is shared, so width, style, cap and alpha are saved here and restored
        // at the end. Alpha is cut to 75% with integer maths, e.g. 255 becomes 191.
        val w = p.strokeWidth; val s = p.style; val cap = p.strokeCap; val a = p.alpha
        p.alpha = a * 75 / 100; p.style = Paint.Style.STROKE; p.strokeWidth = Math.max(density * .8F, r * .12F); p.strokeCap = Paint.Cap.ROUND
        c.drawRoundRect(x - r * .75F, y - r * .8F, x + r * .75F, y + r, r * .12F, r * .12F, p)
        for (dx in listOf(-.4F, .4F)) c.drawLine(x + r * dx, y - r, x + r * dx, y - r * .55F, p)
        for (fy in listOf(-.2F, .25F, .7F)) c.drawLine(x - r * .4F, y + r * fy, x + r * .4F, y + r * fy, p)
        p.strokeWidth = w; p.style = s; p.strokeCap = cap; p.alpha = a
    }

    private fun drawShortcutIcon(c: Canvas, d: Direction, x: Float, y: Float, r: Float, p: Paint) {
        val w = p.strokeWidth
        // The stroke is at least 1 dp, or 0.16r when that is larger.
        p.style = Paint.Style.STROKE; p.strokeWidth = Math.max(density, r * .16F); p.strokeCap = Paint.Cap.ROUND
        when (d) {
            Direction.NW -> { c.drawCircle(x - r * .55F, y + r * .5F, r * .32F, p); c.drawCircle(x + r * .55F, y + r * .5F, r * .32F, p); c.drawLine(x - r * .4F, y + r * .25F, x + r * .7F, y - r, p); c.drawLine(x + r * .4F, y + r * .25F, x - r * .7F, y - r, p) }
            Direction.N -> { c.drawRect(x - r * .8F, y - r, x + r * .35F, y + r * .35F, p); c.drawRect(x - r * .35F, y - r * .35F, x + r * .8F, y + r, p) }
            Direction.S -> { c.drawRoundRect(x - r * .75F, y - r * .7F, x + r * .75F, y + r, r * .15F, r * .15F, p); c.drawRect(x - r * .35F, y - r, x + r * .35F, y - r * .5F, p) }
            Direction.SW -> { c.drawRoundRect(x - r * .35F, y - r, x + r * .35F, y + r * .3F, r * .35F, r * .35F, p); c.drawArc(x - r * .65F, y - r * .1F, x + r * .65F, y + r * .65F, 0F, 180F, false, p); c.drawLine(x, y + r * .65F, x, y + r, p); c.drawLine(x - r * .4F, y + r, x + r * .4F, y + r, p) }
            else -> {}
        }
        // Only the stroke width is restored. Style and cap are always left as FILL and BUTT,
        // whatever the caller had.
        p.style = Paint.Style.FILL; p.strokeWidth = w; p.strokeCap = Paint.Cap.BUTT
    }

    private fun drawPhraseIcon(c: Canvas, icon: String, x: Float, y: Float, r: Float) {
        // Color.parseColor throws IllegalArgumentException if the modifier colour string can't be
        // parsed.
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor(profile.appearance.modifier); style = Paint.Style.STROKE; strokeWidth = density * 1.4F; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        val path = Path()
        // The star has 11 vertices, 36° apart, starting at the top and alternating between r and
        // 0.45r; the last one lands back on the first. Unknown names fall back to three lines at
        // -0.6r, 0 and +0.6r.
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
     * Before API 29 there is no per-pointer raw Y, so the view's screen offset is taken from
     * pointer 0 and added to this pointer's local Y. For example, rawY 900 with getY(0) 100 gives
     * offset 800; getY(index) 40 then maps to 840.
     */
    private fun screenY(event: MotionEvent, index: Int): Float = if (Build.VERSION.SDK_INT >= 29) event.getRawY(index) else event.rawY - event.getY(0) + event.getY(index)

    /**
     * bounds keeps insertion order, so where rects overlap the earliest-added key wins. Returns
     * null when no rect contains the point.
     */
    private fun hit(x: Float, y: Float): Int? = bounds.entries.firstOrNull { it.value.contains(x, y) }?.key
    /**
     * The generation is captured when the timer starts. After holdMs the touch is cancelled only
     * if the key is still down and commitGeneration has changed since then. A newer timer for the
     * same id replaces the stored token.
     */
    private fun startTimer(id: Int, key: Int) { val rev=commitGeneration; val token=Runnable { if(isDown(key)&&rev!=commitGeneration) { trackers[id]?.cancelTouch(); stopTimer(id,false) } }; timers[id]=token; handler.postDelayed(token, profile.gestures.holdMs.toLong()) }
    /**
     * True if either circle direction has an override in slot 11 for this key's numeric or
     * non-numeric layout.
     */
    private fun hasDeleteCircleOverride(key: Int): Boolean { return listOf("CIRCLE_CW","CIRCLE_CCW").any { Profile.mappingSlot(11,it,isNumeric(key)) in profile.overrides } }
    /** True when both delete-circle gestures have overrides for [key]. */
    internal fun allDeleteCirclesOverridden(key: Int): Boolean { return listOf("CIRCLE_CW","CIRCLE_CCW").all { Profile.mappingSlot(11,it,isNumeric(key)) in profile.overrides } }
    private fun directDeleteCircle(pointer:Int,trace:GestureTrace,event:MotionEvent): Boolean = false
    /**
     * Only Control actions with these editing or caret commands count. Every other action type is
     * never repeatable.
     */
    internal fun repeatable(a: Action): Boolean = a is Action.Control && a.command in setOf(Command.BACKSPACE,Command.DELETE_FORWARD,Command.DELETE_PREVIOUS_WORD,Command.DELETE_NEXT_WORD,Command.LEFT,Command.RIGHT,Command.WORD_LEFT,Command.WORD_RIGHT,Command.UP,Command.DOWN)
}
