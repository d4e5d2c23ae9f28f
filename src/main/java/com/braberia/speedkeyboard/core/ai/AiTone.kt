/*
 * Enumerates the fixed set of tones an AI request can choose.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiTone {
    ORIGINAL,
    PROFESSIONAL,
    FRIENDLY,
    PERSUASIVE,
    FORMAL,
    CASUAL,
}
