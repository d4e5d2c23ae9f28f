/*
 * Permits a voice pack download only when both flags are true.
 */
package com.braberia.speedkeyboard.core

object VoicePackNetworkPolicy {
    fun canDownload(hasInternet: Boolean, validated: Boolean): Boolean =
        hasInternet && validated
}
