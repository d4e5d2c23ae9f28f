/*
 * Holds one orientation's keyboard size and placement, and validate rejects values outside fixed
 * bounds.
 */
package com.braberia.speedkeyboard.core.config

/**
 * Keyboard geometry for an orientation.
 */
data class OrientationGeometry(
    val heightDp: Int = 300,
    val widthPercent: Int = 100,
    val bottomDp: Int = 0,
    val alignment: Alignment = Alignment.CENTER,
) {
    /**
     * Validates one orientation's dimensions.
     */
    fun validate() {
        // Any height returned by KeyboardHeight.normalize passes the height check, because it lies
        // in 220–420 and is a multiple of 20.
        require(heightDp in 220..420 && heightDp % 20 == 0 &&
            widthPercent in 40..100 && bottomDp in 0..100) { "Keyboard dimensions out of range" }
    }

}
