/*
 * One parsed page of models, plus the next page token or null.
 */
package com.braberia.speedkeyboard.core.ai

data class AiModelPage(val models: List<AiModelOption>, val nextToken: String?)
