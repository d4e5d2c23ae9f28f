/*
 * Draws a still picture of one profile's keyboard. It paints a background with an optional line or
 * dot pattern, then a 3x3 grid of character keys showing tap labels and drag legends. Next come a
 * column of four side keys and a space bar across the bottom row. The view draws at its own size
 * and follows the system night mode, while bitmap draws the same picture into a fixed 1000x700
 * image. Both go through drawProfile, which reuses one Paint, so alignment and other settings
 * carry over from one element to the next.
 */
package com.braberia.speedkeyboard.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.ConfiguredLayout
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.KeyTypography
import com.braberia.speedkeyboard.core.LegendVisibility
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.Configuration
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.core.conversion.ScriptLayouts

/**
 * The profile is a private val set at construction, so showing another profile needs a new view.
 */
class SettingsPreview(context: Context, private val profile: Profile) : View(context) {
    init {
        contentDescription = "Keyboard layout preview: ${profile.name}"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * drawProfile changes this paint on every draw, so the text alignment left from one frame is
     * still in place at the start of the next.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Night mode is true only when uiMode, masked with UI_MODE_NIGHT_MASK, equals
        // UI_MODE_NIGHT_YES, and that choice drives the dark or light appearance.
        drawProfile(canvas, width.toFloat(), height.toFloat(), profile, paint, resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK == android.content.res.Configuration.UI_MODE_NIGHT_YES)
    }
    companion object {
        /**
         * darkSystem defaults to false, so the bitmap uses the light appearance unless the caller
         * passes true.
         */
        fun bitmap(profile: Profile, darkSystem: Boolean = false): Bitmap = Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888).also {
            drawProfile(Canvas(it), 1000f, 700f, profile, Paint(Paint.ANTI_ALIAS_FLAG), darkSystem)
        }
        private fun drawProfile(
            canvas: Canvas,
            w: Float,
            h: Float,
            p: Profile,
            paint: Paint,
            darkSystem: Boolean = false
        ) {
            // Color.parseColor throws IllegalArgumentException on any of these strings that it
            // cannot parse.
            val a = AppearanceThemes.resolve(p.appearance, darkSystem)
            val background = Color.parseColor(a.background)
            val keyColor = Color.parseColor(a.key)
            val labelColor = Color.parseColor(a.label)
            // Any font family other than the three named ones falls back to the default typeface.
            paint.typeface = when (a.fontFamily) {
                "serif" -> android.graphics.Typeface.SERIF
                "mono" -> android.graphics.Typeface.MONOSPACE
                "sans" -> android.graphics.Typeface.SANS_SERIF
                else -> android.graphics.Typeface.DEFAULT
            }
            canvas.drawColor(background)
            // Any pattern other than "none" is drawn: "lines" gives horizontal lines every 18 px,
            // and any other value gives dots on an 18 px grid, at alpha 60 of 255; alpha is then
            // reset so later shapes are opaque.
            if (a.pattern != "none") {
                paint.color = Color.parseColor(a.border); paint.alpha = 60
                for (y in 0 until h.toInt() step 18) if (a.pattern == "lines") canvas.drawLine(0f,y.toFloat(),w,y.toFloat(),paint) else for (x in 0 until w.toInt() step 18) canvas.drawCircle(x.toFloat(),y.toFloat(),1.5f,paint)
                paint.alpha = 255
            }
            // The width and height are each split into four, giving the grid three columns and
            // three rows, the side keys one column, and the space bar the last row; for example
            // 1000x700 gives cell 250 and rowH 175, and gapDp 2 insets each key by 8 px per side.
            val gap = a.gapDp * 4f; val cell = w / 4f; val rowH = h / 4f
            // 3x3 grid of character keys, each with its tap label and drag legends
            for (i in 0..8) {
                // Key index runs row by row, so i=5 gives row 1, col 2; left-handed mode shifts
                // the grid one cell right so the side column sits at x=0.
                val row = i / 3; val col = i % 3
                val x = col * cell + if (a.leftHanded) cell else 0f; val y = row * rowH
                paint.color = keyColor; canvas.drawRoundRect(x + gap, y + gap, x + cell - gap, y + rowH - gap, a.radiusDp.toFloat(), a.radiusDp.toFloat(), paint)
                // Label size scales against a 27 sp baseline, so with rowH 175 and textSizeSp 27
                // it is 61.25 px before primarySp adjusts it.
                paint.color = labelColor; paint.textSize = rowH * .35f * (a.textSizeSp / 27f)
                paint.textAlign = Paint.Align.CENTER
                // A tap override shows its text, a blank for disabled, the word "macro", or a
                // lowercased command; no override or an unknown kind falls back to the layout's
                // tap character.
                val override = p.overrides["$i:TAP"]
                val tap = when (override?.kind) {
                    null -> ScriptLayouts.get(p.layoutTag).taps[i]
                    "text" -> override.value
                    "disabled" -> ""
                    "macro" -> "macro"
                    "command" -> override.value.lowercase()
                    else -> ScriptLayouts.get(p.layoutTag).taps[i]
                }
                val label = tap.take(4)
                // Only keys with no override or a text override that KeyTypography counts as a
                // letter are bold, and the flag is cleared after drawing so legends stay regular.
                paint.isFakeBoldText = (override == null || override.kind == "text") && KeyTypography.isLetter(Action.Text(label))
                paint.textSize = KeyTypography.primarySp(paint.textSize, paint.isFakeBoldText)
                canvas.drawText(label, x + cell / 2f, y + rowH * .6f, paint)
                paint.isFakeBoldText = false
                // The offsets pair with Direction.entries by index, so that enum's order must
                // match this list, from up-left to down-right in screen coordinates where negative
                // y is up.
                val directions = listOf(-1 to -1, 0 to -1, 1 to -1, -1 to 0, 1 to 0, -1 to 1, 0 to 1, 1 to 1)
                // Wrapping just this profile as the active one makes the drag legends come from it
                // rather than from whichever profile the user has active.
                val previewSettings = AppSettings(Configuration(p.id, listOf(p)))
                Direction.entries.forEachIndexed { index, direction ->
                    val action = ConfiguredLayout.resolve(i, Gesture.Drag(direction), false, previewSettings)
                    // Only text actions that LegendVisibility allows under this appearance get a
                    // legend.
                    if (action !is Action.Text || !LegendVisibility.visible(action, a, a.showSymbols)) return@forEachIndexed
                    val offset = directions[index]
                    paint.textSize = rowH * .12f
                    paint.color = Color.parseColor(if (KeyTypography.isLetter(action)) a.secondary else a.symbol)
                    // Each legend is up to three characters, placed around a point at 53% of row
                    // height; with cell 250 and rowH 175 the up-left legend shifts 80 px left and
                    // 52.5 px up.
                    canvas.drawText(
                        action.value.take(3),
                        x + cell / 2f + offset.first * cell * .32f,
                        y + rowH * .53f + offset.second * rowH * .30f,
                        paint
                    )
                }
            }
            val rx = if (a.leftHanded) 0f else 3 * cell
            // The side keys stack one per row and use a fixed 8 px corner radius; their labels
            // stay centered because textAlign is still CENTER from the grid loop.
            listOf("Menu", "123", "⌫", "Enter").forEachIndexed { row, label -> paint.color = keyColor; canvas.drawRoundRect(rx + gap, row * rowH + gap, rx + cell - gap, (row + 1) * rowH - gap, 8f, 8f, paint); paint.color = labelColor; paint.textSize = rowH * .2f; canvas.drawText(label, rx + cell / 2f, row * rowH + rowH * .58f, paint) }
            // The space bar spans the three grid columns in the bottom row, starting one cell in
            // when left-handed, and its label is centered 1.5 cells from its left edge.
            paint.color = keyColor; canvas.drawRoundRect((if (a.leftHanded) cell else 0f) + gap, 3 * rowH + gap, (if (a.leftHanded) 4 * cell else 3 * cell) - gap, h - gap, 8f, 8f, paint); paint.color = labelColor; paint.textSize = rowH * .2f; canvas.drawText("Space", (if (a.leftHanded) cell else 0f) + 1.5f * cell, 3 * rowH + rowH * .6f, paint)
        }
    }
}
