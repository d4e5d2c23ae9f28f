/*
 * Adapts a training session's text to the safe-delete gesture protocol. `arm` builds a preview
 * from a snapshot of the text and caret, `update` forwards pointer moves, and `release` turns the
 * preview into a plan and writes its result through the session. `undo` puts the earlier text
 * back. Each step rebuilds the context from the supplier lambdas, so a disabled feature, a missing
 * or finished session, text over 8192 characters or an out-of-range caret stops the gesture. At
 * most one preview and one undo plan are held, and `cancel` clears both.
 */
package com.braberia.speedkeyboard.core.training

import com.braberia.speedkeyboard.core.EditorSnapshot
import com.braberia.speedkeyboard.core.Point
import com.braberia.speedkeyboard.core.SafeDeleteArmResult
import com.braberia.speedkeyboard.core.SafeDeleteBounds
import com.braberia.speedkeyboard.core.SafeDeleteContext
import com.braberia.speedkeyboard.core.SafeDeleteHost
import com.braberia.speedkeyboard.core.SafeDeletePlan
import com.braberia.speedkeyboard.core.SafeDeletePreview
import com.braberia.speedkeyboard.core.SafeDeleteSummary
import java.util.Locale

class TrainingSafeDeleteHost(
    private val session: () -> TrainingSession?,
    private val caret: () -> Int,
    private val setCaret: (Int) -> Unit,
    private val profile: () -> String,
    private val enabled: () -> Boolean,
    private val clock: () -> Long,
    private val locale: () -> Locale,
    private val changed: () -> Unit
) : SafeDeleteHost {

    /**
     * Compared by identity, so a new session object counts as a new session even when its text is
     * equal.
     */
    private var currentSession: TrainingSession? = null
    /**
     * Grows by one per new session and is passed in both epoch slots of every context.
     */
    private var epoch = 0L
    private var preview: SafeDeletePreview? = null
    private var undo: SafeDeletePlan? = null

    private fun context(): SafeDeleteContext? {
        if (!enabled()) return null
        val s = session() ?: return null
        // Bound only text length.
        if (s.text.length > 8192) return null
        // A new session starts a new epoch and drops any pending preview or undo.
        if (currentSession !== s) {
            currentSession = s
            epoch++
            preview?.cancel()
            preview = null
            undo = null
        }
        val position = caret()
        // A caret outside the text, such as 12 in a 10-character text, gives no context.
        if (position !in 0..s.text.length) return null
        return SafeDeleteContext(
            epoch,
            profile(),
            epoch,
            EditorSnapshot(s.text, position, position),
            true
        )
    }

    override fun arm(
        pointer: Int,
        origin: Point,
        elapsed: Long,
        holdMs: Long,
        stepPx: Float,
        cancelTop: Float,
        bounds: SafeDeleteBounds
    ): SafeDeleteSummary? {
        // Clearing first means that starting a new gesture also drops any earlier undo.
        cancel()
        if (session()?.finished == true) return null
        val ctx = context() ?: return null
        // Only a Ready result is kept as the preview; any other result returns null and leaves no
        // preview.
        return (SafeDeletePreview.arm(
            ctx,
            pointer,
            origin,
            elapsed,
            holdMs,
            stepPx,
            cancelTop,
            bounds,
            locale()
        ) as? SafeDeleteArmResult.Ready)?.let {
            preview = it.preview
            it.preview.summary
        }
    }

    override fun update(pointer: Int, point: Point, pointerCount: Int): SafeDeleteSummary? {
        // Cancel as soon as the session is finished or no longer usable.
        if (session()?.finished != true && context() != null) {
            // Returns null when no preview was armed.
            return preview?.update(pointer, point, pointerCount)
        }
        cancel()
        return null
    }

    override fun release(pointer: Int) {
        val p = preview ?: return
        if (session()?.finished == true) {
            cancel()
            return
        }
        val ctx = context()
        // Cleared before release so that a preview is used once, whatever follows.
        preview = null
        if (ctx == null) {
            p.cancel()
            return
        }
        val plan = p.release(pointer, ctx) ?: return
        val current = context() ?: return
        // The plan is checked against a fresh context, so text changed since arming is left
        // untouched.
        if (!plan.matches(current)) return
        // Apply through the session; verify by re-reading it.
        val s = session() ?: return
        s.replace(plan.expectedAfter.text, clock())
        setCaret(plan.expectedAfter.selectionStart)
        val verified = context() ?: return
        // Undo is recorded and `changed` is called only if re-reading shows the expected result;
        // otherwise the text stays replaced with no undo.
        if (plan.verifiedAfter(verified)) {
            undo = plan
            changed()
        }
    }

    /**
     * True only while the session text still matches the state the plan left behind.
     */
    fun canUndo(): Boolean {
        val plan = undo ?: return false
        val current = context() ?: return false
        return plan.verifiedAfter(current)
    }

    fun undo(): Boolean {
        val plan = undo ?: return false
        // Cleared before the checks, so each plan gets one undo attempt.
        undo = null
        if (session()?.finished == true) return false
        val current = context() ?: return false
        if (!plan.verifiedAfter(current)) return false
        val s = session() ?: return false
        s.replace(plan.before.text, clock())
        setCaret(plan.before.selectionStart)
        // Returns false, after the replace has already run, if the session did not end up with the
        // earlier text.
        if (s.text != plan.before.text) return false
        changed()
        return true
    }

    override fun cancel() {
        preview?.cancel()
        preview = null
        undo = null
    }
}
