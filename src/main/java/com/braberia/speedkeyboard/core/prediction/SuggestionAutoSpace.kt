/*
 * Holds at most one expected editor context, recorded only when accepting a prediction left text
 * ending in a space. A context that differs clears it. reuseAsPhysical and consume succeed only on
 * an exact match, consume also needs sentence punctuation, and both clear the memory afterward.
 */
package com.braberia.speedkeyboard.core.prediction

/**
 * Exact, single-use authority for one separator emitted by accepting a prediction.
 */
class SuggestionAutoSpace {
  private var expected: CorrectionContext? = null
  fun clear() { expected = null }
  fun acceptedSeparator(context: CorrectionContext) { expected = context.takeIf { it.before.endsWith(" ") } }
  fun appended(context: CorrectionContext) { acceptedSeparator(context) }
  fun retainIfUnchanged(context: CorrectionContext?) { if (context != expected) clear() }
  fun reuseAsPhysical(context: CorrectionContext?, allowed: Boolean): Boolean =
    (allowed && expected?.let { it == context } == true).also { clear() }
  fun consume(punctuation: String, context: CorrectionContext?, allowed: Boolean): Boolean =
    (allowed && expected?.let { it == context } == true &&
      punctuation in setOf(".", ",", "!", "?", ";", ":")).also { clear() }
}
