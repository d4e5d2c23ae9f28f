/*
 * Three shift indicator states: off, one-shot and locked.
 */
package com.braberia.speedkeyboard.core

enum class ShiftIndicatorMode {
    OFF, ONE_SHOT, LOCKED
}
