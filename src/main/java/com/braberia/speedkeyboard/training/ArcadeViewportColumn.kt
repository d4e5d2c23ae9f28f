/*
 * Lets the arcade playfield child take the height that remains in the exercise viewport after the
 * column's other children are measured. There is a 96 dp minimum.
 */
package com.braberia.speedkeyboard.training

import android.content.Context
import android.widget.LinearLayout

/** Sizes the playfield so the column fills the exercise viewport height. */
internal class ArcadeViewportColumn(context: Context) : LinearLayout(context), ExerciseViewportAware {
    private var viewportHeight = 0

    override fun setExerciseViewportHeight(height: Int) {
        // A negative height is stored as 0, which turns the resizing off.
        viewportHeight = height.coerceAtLeast(0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val field = (0 until childCount).map { getChildAt(it) }.filterIsInstance<ArcadePlayfield>().firstOrNull()
        if (field != null && viewportHeight > 0) {
            val params = field.layoutParams
            params.height = 0
            // This first pass runs with the playfield at height 0 and an unspecified height, so
            // measuredHeight is the height of the other children alone.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // For example, an 800 px viewport with 300 px of other children gives 500 px, but
            // never less than 96 dp (192 px at density 2).
            params.height = (viewportHeight - measuredHeight).coerceAtLeast((96 * resources.displayMetrics.density).toInt())
        }
        // The second pass uses the real spec and the playfield height just set.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
