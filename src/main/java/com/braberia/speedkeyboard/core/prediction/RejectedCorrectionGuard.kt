/*
 * Remembers one reverted word with its editor generation, profile, start offset, up to 64
 * preceding characters and the text after the caret. The memory holds only while later contexts
 * still look like the same word being retyped; consume reports a block for that exact token and
 * then forgets it.
 */
package com.braberia.speedkeyboard.core.prediction

/** One-shot memory that prevents immediate re-correction of an explicitly reverted word. */
class RejectedCorrectionGuard {
  private var rejected: Rejected? = null

  fun arm(original: String, restored: CorrectionContext) {
    // The guard is armed only when the restored text ends with the word; otherwise any earlier
    // memory is dropped.
    if (original.isEmpty() || !restored.before.endsWith(original)) return clear()
    rejected = Rejected(
      generation = restored.editorGeneration,
      profile = restored.profileId,
      start = restored.selection - original.length,
      prefix = restored.before.dropLast(original.length).takeLast(Guard.PrefixChars),
      after = restored.after,
      word = original,
    )
  }

  fun active(current: CorrectionContext?): Boolean {
    val r = rejected
    if (r == null) return false
    if (current == null) return clear().let { false }
    // Counts the characters typed since the word's start: start 10 and selection 13 give 3, and
    // those 3 characters must be a prefix of the word.
    val editedLength = current.selection - r.start
    val same = current.editorGeneration == r.generation &&
      current.profileId == r.profile &&
      current.after == r.after &&
      editedLength in 0..r.word.length &&
      current.before.length >= editedLength &&
      current.before.dropLast(editedLength).endsWith(r.prefix) &&
      r.word.startsWith(current.before.takeLast(editedLength))
    if (!same) clear()
    return same
  }

  fun consume(token: String, current: CorrectionContext?): Boolean {
    val blocked = active(current) && rejected?.word == token
    clear()
    return blocked
  }

  fun clear() {
    rejected = null
  }

  /** Stores the exact pre-caret neighborhood of the rejected word. */
  private data class Rejected(
    val generation: Long,
    val profile: String,
    val start: Int,
    val prefix: String,
    val after: String,
    val word: String,
  )

  private object Guard {
    const val PrefixChars = 64
  }
}
