/*
 * Eight compass directions; ordinal order sets DisplayActionCache's drag slot indexes.
 */
package com.braberia.speedkeyboard.core

enum class Direction { NW, N, NE, W, E, SW, S, SE }
