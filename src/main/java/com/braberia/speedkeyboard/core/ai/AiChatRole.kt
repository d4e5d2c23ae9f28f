/*
 * Speaker of a turn; validation expects history alternating USER then ASSISTANT.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiChatRole { USER, ASSISTANT }
