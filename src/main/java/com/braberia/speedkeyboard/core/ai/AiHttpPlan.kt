/*
 * Prepared HTTP request for a provider, with contents hidden from toString.
 */
package com.braberia.speedkeyboard.core.ai

class AiHttpPlan(val url: String, val headers: Map<String, String>, val body: String, val provider: AiProvider) {
    override fun toString(): String = "AiHttpPlan([redacted])"
}
