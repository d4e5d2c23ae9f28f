/*
 * Failure kinds for AI requests, covering consent, keys, network, provider and response problems.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiError {
    CONSENT_REQUIRED, DISABLED, INVALID_REQUEST, MISSING_KEY, KEY_UNAVAILABLE,
    AUTHENTICATION, RATE_LIMIT, NETWORK, TIMEOUT, PROVIDER_FAILURE,
    INVALID_RESPONSE, OUTPUT_TOO_LONG, REFUSED, INCOMPLETE
}
