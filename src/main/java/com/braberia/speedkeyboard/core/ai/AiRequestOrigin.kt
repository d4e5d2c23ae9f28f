package com.braberia.speedkeyboard.core.ai

/** Where the text of a request came from. */
enum class AiRequestOrigin { TEXT, VOICE_TRANSCRIPT }
