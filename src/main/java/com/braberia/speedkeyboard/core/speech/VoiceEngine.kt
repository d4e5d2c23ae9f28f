package com.braberia.speedkeyboard.core.speech

/** Available voice recognition engines. */
enum class VoiceEngine { OFFLINE, CLOUD }
