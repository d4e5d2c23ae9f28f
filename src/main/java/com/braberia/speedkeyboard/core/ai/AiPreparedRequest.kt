/*
 * toString prints the token but shows the source as REDACTED.
 */
package com.braberia.speedkeyboard.core.ai

data class AiPreparedRequest(val token: Long, val source: String) {
    override fun toString(): String = "AiPreparedRequest(token=$token, source=REDACTED)"
}
