/*
 * Stores consent and enabled flags for each provider and model pair as one flat boolean map, read
 * and rewritten through the backend while holding the backend's lock. Each scope is the SHA-256
 * hex of the provider name and trimmed model, and its keys are "c." or "e." followed by that hash.
 * An unknown provider, a rejected model, a malformed or unreadable stored map, or a failed write
 * all yield false.
 */
package com.braberia.speedkeyboard.ai

import com.braberia.speedkeyboard.core.ai.AiProvider
import java.security.MessageDigest

class ScopedLivePreferenceStore(
    private val backend: LivePreferenceBackend,
) : LivePreferenceStore {
    override fun enabled(provider: String, model: String): Boolean =
        readFlag(provider, model, requireEnabled = true)

    override fun consented(provider: String, model: String): Boolean =
        readFlag(provider, model, requireEnabled = false)

    override fun setEnabled(provider: String, model: String, enabled: Boolean): Boolean =
        change(provider, model, enabled, grant = false)

    override fun grantConsentAndEnable(provider: String, model: String): Boolean =
        change(provider, model, enabled = true, grant = true)

    private fun readFlag(provider: String, model: String, requireEnabled: Boolean): Boolean =
        synchronized(backend.lock) {
            val key = scope(provider, model) ?: return@synchronized false
            val values = readValid() ?: return@synchronized false
            // enabled needs both the consent and enabled keys to be true, while consented needs
            // only the consent key.
            values["c.$key"] == true && (!requireEnabled || values["e.$key"] == true)
        }

    private fun change(provider: String, model: String, enabled: Boolean, grant: Boolean): Boolean =
        synchronized(backend.lock) {
            val key = scope(provider, model) ?: return@synchronized false
            // A malformed stored map is never overwritten here; the change just returns false.
            val current = readValid() ?: return@synchronized false
            val values = current.toMutableMap()
            // Enabling without a grant needs existing consent for this scope.
            if (enabled && !grant && values["c.$key"] != true) {
                return@synchronized false
            }
            // Dropping the two-character prefix counts distinct scopes, and a new scope is refused
            // once MAX_SCOPES exist.
            val scopes = values.keys.map { it.substring(2) }.toSet()
            if (key !in scopes && scopes.size >= MAX_SCOPES) {
                return@synchronized false
            }
            // Consent that is already true stays true, so setEnabled(false) only clears the
            // enabled key.
            values["c.$key"] = grant || values["c.$key"] == true
            values["e.$key"] = enabled
            try {
                backend.write(values)
            } catch (_: Exception) {
                false
            }
        }

    private fun readValid(): Map<String, Boolean>? = try {
        // Accepts at most 128 entries, keys matching KEY and no more than MAX_SCOPES scopes;
        // anything else reads as null.
        backend.read()?.takeIf { values ->
            values.size <= 128 && values.keys.all { KEY.matches(it) } &&
                values.keys.map { it.substring(2) }.toSet().size <= MAX_SCOPES
        }
    } catch (_: Exception) {
        null
    }

    companion object {
        private fun scope(provider: String, model: String): String? {
            // The provider must equal an AiProvider name exactly, and the model length is checked
            // before trimming.
            if (provider !in providers || model.length > 256) return null
            val normalized = model.trim()
            if (normalized.isEmpty() || normalized.any(Char::isISOControl)) return null
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$provider\u0000$normalized".toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving the 64 characters KEY expects.
            return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        const val MAX_SCOPES = 64
        private val KEY = Regex("[ce]\\.[0-9a-f]{64}")
        private val providers = AiProvider.entries.map(AiProvider::name).toSet()
    }
}
