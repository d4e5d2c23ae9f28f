/*
 * Draws a pen with a sparkle from paths laid out in a 24-unit box, centred on (x, y) and scaled so
 * the box spans 2 × radius. The canvas matrix and the paint's style, stroke width, cap and join
 * are saved first and restored afterwards, so the caller's paint comes back unchanged.
 */
package com.braberia.speedkeyboard.runtime

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

internal object AiWriteIcon {
  private val pen:Path = Path().apply {
    moveTo(3f,16f); lineTo(13.5f,3.5f); cubicTo(15f,1.7f,18.5f,4.5f,17f,6.5f); lineTo(6.5f,19f); lineTo(2f,21f); close()
    moveTo(12f,5.5f); lineTo(15.5f,8.5f); moveTo(3f,16f); lineTo(6.5f,19f)
  }
  private val sparkle:Path = Path().apply {
    moveTo(18f,11f); quadTo(19f,15f,23f,16f); quadTo(19f,17f,18f,21f); quadTo(17f,17f,13f,16f); quadTo(17f,15f,18f,11f); close()
  }

  fun draw(canvas:Canvas, x:Float, y:Float, radius:Float, paint:Paint) {
    val marker = canvas.save()
    val savedStyle = paint.style
    val savedStroke = paint.strokeWidth
    val savedCap = paint.strokeCap
    val savedJoin = paint.strokeJoin
    try {
      // Moves the origin to the box's top-left corner. Scaling by radius/12 with radius 24 gives
      // factor 2, so 24 units become 48 px.
      canvas.translate(x - radius, y - radius)
      canvas.scale(radius / 12f, radius / 12f)
      paint.style = Paint.Style.STROKE
      paint.strokeWidth = 1.7f
      paint.strokeCap = Paint.Cap.ROUND
      paint.strokeJoin = Paint.Join.ROUND
      canvas.drawPath(pen, paint)

      paint.style = Paint.Style.FILL
      // Scales the sparkle by 1.2 around its centre (18, 16), so it grows in place instead of
      // drifting.
      canvas.translate(18f, 16f)
      canvas.scale(1.2f, 1.2f)
      canvas.translate(-18f, -16f)
      canvas.drawPath(sparkle, paint)
    } finally {
      paint.style = savedStyle
      paint.strokeWidth = savedStroke
      paint.strokeCap = savedCap
      paint.strokeJoin = savedJoin
      canvas.restoreToCount(marker)
    }
  }
}
