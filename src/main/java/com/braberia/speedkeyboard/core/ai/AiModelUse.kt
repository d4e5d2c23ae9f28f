/*
 * The kinds of use a model can serve: text or voice.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiModelUse { TEXT, VOICE }
