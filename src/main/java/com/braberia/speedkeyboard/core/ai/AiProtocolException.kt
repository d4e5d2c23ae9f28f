/*
 * Exception that carries an AiError, with the error's name as its message.
 */
package com.braberia.speedkeyboard.core.ai

class AiProtocolException(val code: AiError) : Exception(code.name)
