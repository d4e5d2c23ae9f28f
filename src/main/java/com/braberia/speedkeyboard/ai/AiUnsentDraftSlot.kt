/*
 * Names the draft slots; their order fixes the codec's byte layout.
 */
package com.braberia.speedkeyboard.ai

enum class AiUnsentDraftSlot {
    WRITE,
    TRANSLATE,
}
