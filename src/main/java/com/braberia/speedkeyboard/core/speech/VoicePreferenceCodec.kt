/*
 * Converts a VoicePreferenceSnapshot to and from JSON text of at most 2,048 characters. Decoding
 * accepts schema 1 or 2, builds the snapshot, then runs validate. Encoding validates first and
 * always writes schema 2, so a schema 1 document is upgraded the next time it is saved.
 */
package com.braberia.speedkeyboard.core.speech

import com.braberia.speedkeyboard.core.ai.AiAction
import com.braberia.speedkeyboard.core.ai.AiJson
import com.braberia.speedkeyboard.core.ai.AiProvider
import java.math.BigDecimal

object VoicePreferenceCodec {
    fun decode(raw: String): VoicePreferenceSnapshot {
        // The length is checked before parsing, so oversized input fails with
        // IllegalArgumentException and never reaches the parser.
        require(raw.length <= 2_048)
        val document = AiJson.parse(raw) as? Map<*, *>
            ?: error("Invalid voice preferences")
        val schema = document.decodeInteger("schema")
        require(schema == 1L || schema == 2L)
        // A missing engine throws instead of falling back to a default, and an unknown name makes
        // valueOf throw.
        val engine = VoiceEngine.valueOf(document["engine"] as String)
        // Refinement is optional, so an absent key gives null. Once the key is present, provider,
        // model and action are all required.
        val refinement = (document["refinement"] as Map<*, *>?)?.let {
            VoiceRefinement(
                provider = AiProvider.valueOf(it["provider"] as String),
                model = it["model"] as String,
                action = AiAction.valueOf(it["action"] as String),
            )
        }
        // Schema 1 has no audioMaxSeconds field and gets 60 seconds, which is the snapshot
        // default.
        val maxSeconds = if (schema == 1L) {
            60
        } else {
            // toIntExact throws on values outside Int range instead of wrapping. validate then
            // narrows the value to 60 or 300.
            Math.toIntExact(document.decodeInteger("audioMaxSeconds"))
        }
        val snapshot = VoicePreferenceSnapshot(
            engine = engine,
            audioProvider = if (engine == VoiceEngine.CLOUD) {
                // Provider and model are read only for CLOUD. For other engines any stored values
                // are dropped, so validate's null check passes.
                AiProvider.valueOf(document["provider"] as String)
            } else {
                null
            },
            audioModel = if (engine == VoiceEngine.CLOUD) {
                document["model"] as String
            } else {
                null
            },
            refinement = refinement,
            revision = document.decodeInteger("revision"),
            audioMaxSeconds = maxSeconds,
        )
        // Validating after building applies the cross-field rules to decoded data as well.
        snapshot.validate()
        return snapshot
    }

    /**
     * The value must be a BigDecimal holding an exact whole Long. A value such as 3.5 throws
     * ArithmeticException, and a missing value throws IllegalStateException.
     */
    private fun Map<*, *>.decodeInteger(key: String): Long =
        (this[key] as? BigDecimal ?: error("Invalid preference number")).longValueExact()

    fun encode(value: VoicePreferenceSnapshot): String {
        value.validate()
        val document = linkedMapOf<String, Any?>(
            "schema" to 2,
            "engine" to value.engine.name,
            "revision" to value.revision,
            "audioMaxSeconds" to value.audioMaxSeconds,
        )
        // These keys are written only when a provider is set, which validate ties to CLOUD.
        if (value.audioProvider != null) {
            document["provider"] = value.audioProvider.name
            document["model"] = value.audioModel
        }
        value.refinement?.let {
            document["refinement"] = mapOf(
                "provider" to it.provider.name,
                "model" to it.model,
                "action" to it.action.name,
            )
        }
        val encoded = AiJson.write(document)
        // This is the same limit decode enforces, so encoded text stays decodable.
        require(encoded.length <= 2_048)
        return encoded
    }
}
