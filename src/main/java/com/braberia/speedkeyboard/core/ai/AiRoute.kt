package com.braberia.speedkeyboard.core.ai

/** An ordered list of at most three models, with optional fallback past the first. */
class AiRoute(models: List<AiModelChoice> = emptyList(), val fallbackEnabled: Boolean = false) {
    val models: List<AiModelChoice> = models.toList()

    init {
        // Validating here means an invalid route can never be constructed.
        validate()
    }

    fun validate() {
        require(models.size <= MAX_MODELS) { "At most three models per route" }
        require(models.distinct().size == models.size) { "Duplicate route model" }
        models.forEach(AiModelChoice::validate)
        // Fallback needs at least two models, because it only moves past the first.
        require(!fallbackEnabled || models.size >= 2) { "Fallback needs a backup model" }
    }

    // Changing the models resets fallback unless it is given explicitly.
    fun copy(
        models: List<AiModelChoice> = this.models,
        fallbackEnabled: Boolean = if (models == this.models) this.fallbackEnabled else false,
    ) = AiRoute(models, fallbackEnabled)

    /**
     * Equality covers only the copied model list and the flag, like a data class.
     */
    override fun equals(other: Any?): Boolean =
        other is AiRoute && models == other.models && fallbackEnabled == other.fallbackEnabled

    override fun hashCode(): Int = models.hashCode() * 31 + fallbackEnabled.hashCode()

    override fun toString(): String = "AiRoute(models=$models, fallbackEnabled=$fallbackEnabled)"

    companion object {
        const val MAX_MODELS = 3
    }
}
