/*
 * Closed set of gesture kinds, so a when over Gesture can be exhaustive; only Drag, Return and
 * Circle carry data.
 */
package com.braberia.speedkeyboard.core

sealed interface Gesture {
    data object Tap : Gesture
    data object Hold : Gesture
    data class Drag(val direction: Direction) : Gesture
    data class Return(val direction: Direction) : Gesture
    data class Circle(val clockwise: Boolean) : Gesture
    data object Cancel : Gesture
}
