package com.braberia.speedkeyboard.core.config

/** Stored by name, so the constant names are part of the settings format. */
enum class Theme { BRABERIA, SYSTEM, LIGHT, DARK, HIGH_CONTRAST }
