/*
 * Output layouts a request may select; ORIGINAL adds no formatting instruction.
 */
package com.braberia.speedkeyboard.core.ai

enum class AiWritingFormat { ORIGINAL, MESSAGE, EMAIL, BULLETS }
