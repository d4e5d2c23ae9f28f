/*
 * Lists four modes; nothing in this file orders them.
 */
package com.braberia.speedkeyboard.core

enum class SafeDeleteMode { ARMED, WORDS, ALL, CANCELLED }
