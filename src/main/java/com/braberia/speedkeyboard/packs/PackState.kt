/*
 * Pairs a voice pack with its current phase, byte count and message.
 */
package com.braberia.speedkeyboard.packs

import com.braberia.speedkeyboard.core.packs.VoicePack

data class PackState(
    val pack: VoicePack,
    val phase: PackPhase,
    val bytes: Long = 0,
    val message: String = "",
)
