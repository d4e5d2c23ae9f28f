/*
 * Consent and enable flags kept per provider and model pair. The mutating methods return a Boolean
 * reporting whether the change succeeded.
 */
package com.braberia.speedkeyboard.ai

interface LivePreferenceStore {
    fun consented(provider: String, model: String): Boolean
    fun enabled(provider: String, model: String): Boolean
    fun grantConsentAndEnable(provider: String, model: String): Boolean
    fun setEnabled(provider: String, model: String, enabled: Boolean): Boolean
}
