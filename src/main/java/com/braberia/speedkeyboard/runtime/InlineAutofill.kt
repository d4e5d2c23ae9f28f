/*
 * Requests inline autofill suggestions for an input session and renders the reply into a
 * horizontal lane supplied by the container lambda. request() clears earlier state, records the
 * session, hides the lane and returns a request for up to 6 suggestions of fixed lane height.
 * response() renders only for that recorded, still active session: it adds one empty slot per
 * suggestion and inflates each asynchronously on the main executor. Each inflation callback checks
 * that the generation, session, container and slot are all still current before attaching its
 * view. All entry points must run on the main thread.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InlineSuggestion
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.widget.LinearLayout
import android.widget.inline.InlinePresentationSpec
import androidx.annotation.RequiresApi

internal class InlineAutofill(
    private val context: Context,
    private val container: () -> LinearLayout?,
    private val isSessionActive: (Long) -> Boolean,
    private val onLaneVisibilityChanged: (Boolean) -> Unit = {}
) {
    // -1 means no session is requested, so responses are rejected until request() sets it.
    private var requestedSession: Long = -1L
    // Incremented by clear() and by each rendered response; inflation callbacks carrying an older
    // value are ignored.
    private var generation: Long = 0L

    // 48dp in pixels, e.g. density 2.75 gives 132; never below 1.
    private val laneHeight: Int
        get() = (48 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)

    // Forces the height to laneHeight on existing or new params, and keeps the lane hidden until
    // an inflated view arrives.
    private fun prepareLane(row: LinearLayout) {
        row.layoutParams = (row.layoutParams ?: ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            laneHeight
        )).apply { height = laneHeight }
        row.minimumHeight = laneHeight
        row.visibility = View.GONE
        onLaneVisibilityChanged(false)
    }

    private fun mainThread() {
        // Throws IllegalStateException off the main thread, since the state fields have no
        // synchronization.
        check(Looper.myLooper() == Looper.getMainLooper())
    }

    fun clear() {
        mainThread()
        // Makes any pending inflation callback stale.
        generation++
        requestedSession = -1L
        container()?.let { row ->
            try { row.removeAllViews() } catch (_: RuntimeException) {}
            row.visibility = View.GONE
        }
        onLaneVisibilityChanged(false)
    }

    @RequiresApi(30)
    fun request(session: Long): InlineSuggestionsRequest {
        mainThread()
        clear()
        requestedSession = session
        val density = context.resources.displayMetrics.density
        // Screen width minus 16dp, e.g. 1080px at density 3 gives 1032.
        val availableWidth = (context.resources.displayMetrics.widthPixels - 16 * density).toInt()
            .coerceAtLeast(1)
        val lane = container()
        if (lane != null) prepareLane(lane)
        // Width may range from 1 to availableWidth while the height is fixed at laneHeight.
        val spec = InlinePresentationSpec.Builder(
            Size(1, laneHeight),
            Size(availableWidth, laneHeight)
        )
            .setStyle(Bundle.EMPTY).build()
        return InlineSuggestionsRequest.Builder(listOf(spec)).setMaxSuggestionCount(6).build()
    }

    @RequiresApi(30)
    fun response(session: Long, response: InlineSuggestionsResponse): Boolean =
        responseItems(session, response.inlineSuggestions)

    @RequiresApi(30)
    private fun responseItems(session: Long, items: List<InlineSuggestion>): Boolean {
        mainThread()
        val row = container() ?: return false
        // A reply for an earlier request or an ended session leaves the lane untouched.
        if (session != requestedSession || !isSessionActive(session)) return false
        generation++
        val rendered = generation
        row.removeAllViews()
        prepareLane(row)
        val suggestions = items.take(6)
        // An empty reply leaves the lane cleared and hidden.
        if (suggestions.isEmpty()) return false
        for (suggestion in suggestions) {
            // Slots are added in reply order, so suggestions keep that order whatever order their
            // inflations finish in.
            val slot = LinearLayout(context)
            row.addView(slot, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, laneHeight))
            try {
                suggestion.inflate(
                    context,
                    Size(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    context.mainExecutor
                ) { view -> acceptInflated(row, slot, rendered, session, view) }
            } catch (_: RuntimeException) {
                // A slot whose inflate call throws is dropped at once.
                row.removeView(slot); updateLaneVisibility(row)
            }
        }
        // True means rendering started, not that anything is visible yet.
        return true
    }

    private fun updateLaneVisibility(row: LinearLayout) {
        // Visible only if some slot holds an inflated view; empty placeholder slots don't count.
        val visible = (0 until row.childCount).any { index ->
            (row.getChildAt(index) as? ViewGroup)?.childCount ?: 0 > 0
        }
        row.visibility = if (visible) View.VISIBLE else View.GONE
        onLaneVisibilityChanged(visible)
    }

    private fun acceptInflated(
        row: LinearLayout,
        slot: LinearLayout,
        rendered: Long,
        session: Long,
        view: View?
    ) {
        mainThread()
        // Drops the callback if a newer render or clear happened, the session changed or ended,
        // the container was swapped or the slot was removed.
        if (generation != rendered || session != requestedSession || !isSessionActive(session) || container() !== row || slot.parent !== row) return
        try {
            // A null view, or one already attached elsewhere, removes its slot.
            if (view != null && view.parent == null) slot.addView(view) else row.removeView(slot)
        } catch (_: RuntimeException) {
            // Drop the slot rather than let a failed attach crash the keyboard.
            try {
                slot.removeAllViews()
                row.removeView(slot)
            } catch (_: RuntimeException) {
            }
        }
        // Rechecked after every callback, so the lane appears when the first view lands.
        updateLaneVisibility(row)
    }
}
