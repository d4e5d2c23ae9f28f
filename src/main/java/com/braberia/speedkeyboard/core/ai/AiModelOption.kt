package com.braberia.speedkeyboard.core.ai

/** A listed model: its id and the label shown for it. */
data class AiModelOption(val id: String, val label: String)
