/*
 * Defines three horizontal alignment choices: left, centre and right.
 */
package com.braberia.speedkeyboard.core.config

enum class Alignment { LEFT, CENTER, RIGHT }
