/*
 * The four providers whose model lists AiModelContracts handles.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiProvider { OPENAI, CLAUDE, GEMINI, GROQ }
