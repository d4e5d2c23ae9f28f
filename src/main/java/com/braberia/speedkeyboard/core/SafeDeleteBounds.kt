/*
 * Axis-aligned rectangle whose edge-inclusive hit test rejects points with NaN or infinite
 * coordinates.
 */
package com.braberia.speedkeyboard.core

data class SafeDeleteBounds(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    fun contains(p: Point) = p.x.isFinite() && p.y.isFinite() && p.x in left..right && p.y in top..bottom
}
