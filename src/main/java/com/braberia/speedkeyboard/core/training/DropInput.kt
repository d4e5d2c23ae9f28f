/*
 * Checks typed text against a target: keeps the longest correct prefix, accepts new input only if
 * it extends that prefix, and reports completion and the next expected character.
 */
package com.braberia.speedkeyboard.core.training

object DropInput {
    data class Result(
        val text: String,
        val accepted: Boolean,
        val complete: Boolean,
        val next: String,
    )

    /** Appends [provided] to the part of [entered] that matches [target], if the result still matches. */
    fun apply(target: String, entered: String, provided: String): Result {
        require(target.isNotEmpty())
        var shared = 0
        /**
         * Compares code points, so a surrogate pair counts as one character.
         */
        while (shared < target.length && shared < entered.length) {
            val codePoint = target.codePointAt(shared)
            if (entered.codePointAt(shared) != codePoint) break
            shared += Character.charCount(codePoint)
        }
        val base = target.substring(0, shared)
        val candidate = base + provided
        /**
         * For example, target "cat", entered "cx", provided "a" gives base "c" and candidate "ca",
         * which is accepted. Empty input is never accepted.
         */
        val accepted = provided.isNotEmpty() && target.startsWith(candidate)
        val text = if (accepted) candidate else base
        /**
         * Empty once the text equals the target.
         */
        val next = if (text.length < target.length) {
            String(Character.toChars(target.codePointAt(text.length)))
        } else {
            ""
        }
        return Result(text, accepted, text == target, next)
    }
}
