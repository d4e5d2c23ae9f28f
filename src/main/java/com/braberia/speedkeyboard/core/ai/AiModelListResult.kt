/*
 * Outcome of a model list fetch: a snapshot, or an error code.
 */
package com.braberia.speedkeyboard.core.ai

sealed class AiModelListResult {
    data class Success(val snapshot: AiModelSnapshot) : AiModelListResult()
    data class Failure(val code: AiError) : AiModelListResult()
}
