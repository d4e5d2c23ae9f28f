package com.braberia.speedkeyboard.core

/** One touch point with its timestamp. */
data class Point(val x: Float, val y: Float, val time: Long)
