/*
 * Scrolls a ScrollView to bring the last lines of a prompt into view, and waits for the next
 * pre-draw pass so the prompt's text layout exists. Only one request is pending at a time, because
 * reveal cancels the previous one and the listener removes itself before scrolling. The current
 * check lets the caller drop a request that went stale before that pass.
 */
package com.braberia.speedkeyboard.ai

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ScrollView
import android.widget.TextView

internal class WriteTranscriptScroll(private val viewport: ScrollView) {
    private var pending: ViewTreeObserver.OnPreDrawListener? = null
    private var observer: ViewTreeObserver? = null

    fun reveal(prompt: TextView, current: () -> Boolean) {
        cancel()
        val root = viewport.viewTreeObserver
        lateinit var callback: ViewTreeObserver.OnPreDrawListener
        callback = ViewTreeObserver.OnPreDrawListener {
            // A listener still registered after a newer reveal or a cancel does nothing.
            if (pending !== callback) return@OnPreDrawListener true
            cancel()
            if (current() && prompt.visibility == View.VISIBLE && prompt.width > 0) scrollNow(viewport, prompt)
            true
        }
        pending = callback; observer = root; root.addOnPreDrawListener(callback); viewport.invalidate()
    }

    fun cancel() {
        val old = pending
        val owner = observer
        pending = null
        observer = null
        if (old != null) {
            // The listener is removed from the observer it was added to and, if the view now
            // reports a different live observer, from that one as well.
            if (owner?.isAlive == true) owner.removeOnPreDrawListener(old)
            val other = viewport.viewTreeObserver
            if (other != owner && other.isAlive) other.removeOnPreDrawListener(old)
        }
    }

    companion object {
        private fun targetOnContent(viewport: ScrollView, prompt: TextView): Int? {
            val text = prompt.layout ?: return null
            if (text.lineCount == 0) return null
            var ancestor: View? = prompt
            // Returns null unless the prompt sits inside the viewport, since
            // offsetDescendantRectToMyCoords needs a descendant.
            while (ancestor !== viewport) {
                ancestor = ancestor?.parent as? View ?: return null
            }
            // Aim at the second-to-last line so the tail of the prompt stays in view.
            val line = (text.lineCount - 2).coerceAtLeast(0)
            val first = prompt.totalPaddingTop + text.getLineTop(line)
            val marker = Rect(0, first, 1, first + 1)
            viewport.offsetDescendantRectToMyCoords(prompt, marker)
            // Example: a line top at 400 in viewport coordinates with top padding 16 scrolls to
            // 384, and negative results clamp to 0.
            return (marker.top - viewport.paddingTop).coerceAtLeast(0)
        }

        internal fun scrollNow(viewport: ScrollView, prompt: TextView) {
            targetOnContent(viewport, prompt)?.let { viewport.scrollTo(0, it) }
        }
    }
}
