package com.braberia.speedkeyboard.core.prediction

/**
 * Pure policy for the post-suggestion separator. It reports whether one token separator may be
 * appended. A following ASCII space is reused when it is not followed by more whitespace; any
 * other following content, apart from a lone line break, suppresses the separator.
 */
object SuggestionSpacing {
  data class Plan(val appendSpace: Boolean = false, val reuseFollowingSpace: Boolean = false)

  fun plan(enabled: Boolean, after: String): Plan = when {
    !enabled -> Plan()
    /**
     * A lone trailing line break counts as empty, so a space is still appended.
     */
    after.isEmpty() || after == "\n" || after == "\r\n" -> Plan(appendSpace = true)
    /**
     * " x" reuses the space; "  x" or " \n" gets no separator at all.
     */
    after[0] == ' ' && (after.length == 1 || !after[1].isWhitespace()) ->
      Plan(reuseFollowingSpace = true)
    else -> Plan()
  }

  fun shouldAppend(enabled: Boolean, after: String): Boolean =
    plan(enabled, after).appendSpace
}
