/*
 * Kinds of AI request; no behaviour is attached to the values.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiAction { GRAMMAR, TRANSLATE, COMPLETE, POLISH, SHORTEN, STRUCTURE, REPLY_DRAFTS, DRAFT, SUMMARIZE, CHAT }
