/*
 * Draws a fixed 1080 by 1080 image of one practice record: a white rounded panel on a pale
 * background, with lines of text left-aligned at x = 120 on fixed baselines. The image is returned
 * as JPEG bytes at quality 90. The bitmap is recycled before returning, so only the encoded bytes
 * remain.
 */
package com.braberia.speedkeyboard.training

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import com.braberia.speedkeyboard.core.config.PracticeRecord
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/** Share card of one completed practice run, as JPEG bytes. */
object ResultCard {
    fun render(record: PracticeRecord): ByteArray {
        val bitmap = Bitmap.createBitmap(1080, 1080, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(245, 247, 251))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        canvas.drawRoundRect(RectF(60f, 60f, 1020f, 1020f), 48f, 48f, paint)
        // All lines share one Paint, so each call sets the colour, size and typeface again instead
        // of inheriting them from the previous line.
        fun line(value: String, y: Float, size: Float, color: Int, bold: Boolean = false) {
            paint.color = color
            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            canvas.drawText(value, 120f, y, paint)
        }
        // Turns a mode such as "speed_test" into "Speed Test": split on underscores, lowercase
        // each part, capitalise its first letter, and join with spaces.
        val title = record.mode.split('_').joinToString(" ") { it.lowercase().replaceFirstChar(Char::uppercase) }
        val score = record.score
        line(title, 200f, 72f, Color.rgb(23, 44, 64), true)
        line("Level ${record.level}${if (record.untimed) " · Untimed" else ""} · ${record.player}", 280f, 40f, Color.rgb(83, 103, 123))
        // Uses the default locale, so 42.36 prints as "42.4 WPM", or "42,4 WPM" where a comma is
        // the decimal separator.
        line(String.format(Locale.getDefault(), "%.1f WPM", score.wpm), 470f, 128f, Color.rgb(40, 90, 197), true)
        // %% prints a literal percent sign. The accuracy value is printed as it is, not multiplied
        // by 100.
        line(String.format(Locale.getDefault(), "%.1f%% accuracy", score.accuracy), 580f, 56f, Color.rgb(23, 44, 64))
        line("${record.characters} characters · ${record.errors} errors", 670f, 44f, Color.rgb(83, 103, 123))
        if (record.assisted) line("Assisted run", 740f, 40f, Color.rgb(83, 103, 123))
        // Date reads record.at as epoch milliseconds, formatted in the default locale and time
        // zone.
        line(DateFormat.getDateTimeInstance().format(Date(record.at)), 880f, 36f, Color.rgb(83, 103, 123))
        line("Local practice record", 950f, 36f, Color.rgb(83, 103, 123))
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        // Frees the pixel memory after encoding; the bitmap must not be used past this point.
        bitmap.recycle()
        return output.toByteArray()
    }
}
