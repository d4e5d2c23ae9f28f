/*
 * Connects AllTextTransfer.Port to an InputConnection and a ClipboardManager. readComplete gives
 * an EditorSnapshot only when the editor's whole text fits in maxChars and several separate reads
 * of text and selection agree. Any mismatch or RuntimeException gives null. A copy is confirmed by
 * reading the primary clip back and comparing it to the copied text.
 */
package com.braberia.speedkeyboard.runtime

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import com.braberia.speedkeyboard.core.AllTextTransfer
import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.ibm.icu.text.BreakIterator

internal class AllTextTransferPort(private val connection: InputConnection, private val clipboard: ClipboardManager) : AllTextTransfer.Port {
  /**
   * Throws NullPointerException whenever readComplete cannot produce a consistent snapshot.
   */
  override fun snapshot(): EditorSnapshot = readComplete(connection)!!
  override fun select(start: Int, end: Int): Boolean = connection.setSelection(start, end)
  override fun copyAndVerify(text: String): Boolean {
    clipboard.setPrimaryClip(ClipData.newPlainText("", text))
    return clipboardMatches(text)
  }
  /**
   * Matches only one plain-text item that is not marked sensitive, has no uri or intent, and has
   * text equal to the expected string.
   */
  override fun clipboardMatches(text: String): Boolean = clipboard.primaryClip?.takeIf {
    it.itemCount == 1 && it.description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
      it.description.extras?.getBoolean("android.content.extra.IS_SENSITIVE", false) != true
  }?.getItemAt(0)?.takeIf { it.uri == null && it.intent == null }?.text?.takeIf { it.length == text.length }?.toString() == text
  /**
   * Committing empty text replaces the current selection with nothing.
   */
  override fun deleteSelection(): Boolean = connection.commitText("", 1)

  companion object {
    fun readComplete(connection: InputConnection, maxChars: Int = 8192): EditorSnapshot? { return try {
      require(maxChars in 1..20_000)
      val extracted = connection.getExtractedText(ExtractedTextRequest().apply {
        // Asks for one char more than the limit so an overlong text shows up by its length. With
        // maxChars 8192, text of 8193 chars gives null.
        hintMaxChars = maxChars + 1; hintMaxLines = maxChars + 1
      }, 0) ?: return null
      val value = extracted.text?.takeIf { it.length <= maxChars }?.toString() ?: return null
      // Rejects partial or offset extracts and selection ends outside the text.
      if (extracted.startOffset != 0 || extracted.partialStartOffset >= 0 || extracted.partialEndOffset >= 0 || value.length > maxChars ||
        extracted.selectionStart !in 0..value.length || extracted.selectionEnd !in 0..value.length) return null
      requireValidUnicode(value)
      // The selection can run backwards. Ordered ends are used for the checks, while the snapshot
      // keeps the editor's original order.
      val start = minOf(extracted.selectionStart, extracted.selectionEnd)
      val end = maxOf(extracted.selectionStart, extracted.selectionEnd)
      val boundaries = BreakIterator.getCharacterInstance().apply { setText(value) }
      // Both ends must lie on grapheme boundaries and match the selection that
      // PredictionEditorBridge reports.
      if (!boundaries.isBoundary(start) || !boundaries.isBoundary(end) ||
        PredictionEditorBridge.selection(connection) != PredictionEditorBridge.Selection(extracted.selectionStart, extracted.selectionEnd)) return null
      // Asks for one char beyond the expected length, so any extra text makes the equality check
      // fail.
      val before = connection.getTextBeforeCursor(start + 1, 0)?.takeIf { it.length <= maxChars }?.toString()
      if (before != value.substring(0, start)) return null
      val after = connection.getTextAfterCursor(value.length - end + 1, 0)?.takeIf { it.length <= maxChars }?.toString()
      if (after != value.substring(end)) return null
      if (start != end) {
        val selected = connection.getSelectedText(0)?.takeIf { it.length <= maxChars }?.toString()
        if (selected != value.substring(start, end)) return null
      }
      // A second extract must equal the first, so an edit made during these reads gives null.
      val after2 = connection.getExtractedText(ExtractedTextRequest().apply {
        hintMaxChars = maxChars + 1; hintMaxLines = maxChars + 1
      }, 0)
      if (after2 == null || after2.startOffset != 0 || after2.partialStartOffset >= 0 || after2.partialEndOffset >= 0 ||
        after2.text?.takeIf { it.length <= maxChars }?.toString() != value || after2.selectionStart != extracted.selectionStart ||
        after2.selectionEnd != extracted.selectionEnd) return null
      EditorSnapshot(value, extracted.selectionStart, extracted.selectionEnd)
    } catch (_: RuntimeException) { null } }
  }
}
