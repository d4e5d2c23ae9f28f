/*
 * The models listed for one provider, with a fetch time and a truncation flag.
 */
package com.braberia.speedkeyboard.core.ai

data class AiModelSnapshot(
    val provider: AiProvider,
    val fetchedAtMillis: Long,
    val models: List<AiModelOption>,
    val truncated: Boolean,
)
