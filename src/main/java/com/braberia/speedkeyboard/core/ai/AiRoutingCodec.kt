/*
 * Converts AiRouting to and from a versioned JSON object through AiJson. Decoding is strict: each
 * object must have exactly its expected keys, and the version must equal 1. The rebuilt AiRouting
 * then validates itself in its constructor.
 */
package com.braberia.speedkeyboard.core.ai

import java.math.BigDecimal

object AiRoutingCodec {
    private const val VERSION = 1
    private const val MAX_CHARS = 8_192

    fun encode(value: AiRouting): String {
        value.validate()
        return AiJson.write(
            mapOf(
                "version" to VERSION,
                "revision" to value.revision,
                "text" to encodeRoute(value.text),
                "voice" to encodeRoute(value.voice),
            ),
        )
    }

    private fun encodeRoute(value: AiRoute) = mapOf(
        "models" to value.models.map {
            mapOf("provider" to it.provider.name, "model" to it.model)
        },
        "fallbackEnabled" to value.fallbackEnabled,
    )

    fun decode(encoded: String): AiRouting {
        // Input over 8,192 characters is refused before parsing.
        require(encoded.length <= MAX_CHARS)
        val root = decodeObjectWith(AiJson.parse(encoded), setOf("version", "revision", "text", "voice"))
        // A missing version fails inside decodeInteger before this comparison.
        require(decodeInteger(root["version"]) == VERSION.toLong()) { "Unsupported routing version" }
        return AiRouting(
            revision = decodeInteger(root["revision"]),
            text = decodeRoute(root["text"]),
            voice = decodeRoute(root["voice"]),
        )
    }

    private fun decodeObjectWith(value: Any?, keys: Set<String>): Map<*, *> {
        val obj = value as? Map<*, *> ?: error("Expected object")
        // Key sets must be equal, so a missing field and an extra field both fail.
        require(obj.keys == keys) { "Unexpected routing fields" }
        return obj
    }

    private fun decodeInteger(value: Any?): Long =
        (value as? BigDecimal ?: error("Expected integer")).longValueExact()

    private fun decodeRoute(value: Any?): AiRoute {
        val obj = decodeObjectWith(value, setOf("models", "fallbackEnabled"))
        val models = obj["models"] as? List<*> ?: error("Expected model list")
        // Each route holds at most three models; a fourth fails here.
        require(models.size <= 3)
        return AiRoute(
            models = models.map { item ->
                val m = decodeObjectWith(item, setOf("provider", "model"))
                AiModelChoice(
                    AiProvider.valueOf(m["provider"] as? String ?: error("Expected provider")),
                    m["model"] as? String ?: error("Expected model"),
                )
            },
            fallbackEnabled = obj["fallbackEnabled"] as? Boolean ?: error("Expected fallback flag"),
        )
    }
}
