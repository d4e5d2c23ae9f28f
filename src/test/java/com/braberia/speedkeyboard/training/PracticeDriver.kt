package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.SetupActivity
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.training.GuidedCourse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

/** Drives the practice screens as a user would: the launcher's buttons, taps on views, gestures on the keyboard. */

internal fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Idles the main looper until [value] is non-null, letting the activities' worker threads finish. */
internal fun <T> await(value: () -> T?): T {
    repeat(500) {
        idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    error("timed out")
}

internal fun until(check: () -> Boolean) = await { true.takeIf { check() } }

internal fun View.all(): Sequence<View> = sequence {
    yield(this@all)
    if (this@all is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).all())
}

/** The shown view whose text is [label], with or without a continue chevron. */
internal fun Activity.view(label: String): TextView? = window.decorView.all().filterIsInstance<TextView>()
    .firstOrNull { it.isShown && it.text.toString().let { text -> text == label || text == "$label ›" } }

internal fun Activity.click(label: String) = await { view(label)?.takeIf { it.isEnabled } }.performClick()

internal fun Activity.tagged(tag: String): View? = window.decorView.findViewWithTag<View>(tag)?.takeIf { it.isShown }

internal fun Activity.shows(text: String) = window.decorView.all().filterIsInstance<TextView>()
    .any { it.isShown && it.text.contains(text) }

internal fun Activity.keyboard(): KeyboardSurface =
    await { window.decorView.all().filterIsInstance<KeyboardSurface>().firstOrNull { it.isShown && it.bounds.isNotEmpty() } }

/** Confirms the latest dialog with its positive button. */
internal fun confirm() {
    (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
}

/** Opens the launcher and taps its button [tag], then starts the screen it asked for. */
internal fun <T : Activity> fromLauncher(tag: String, type: Class<T>): T {
    val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
    setup.window.decorView.findViewWithTag<View>(tag).performClick()
    return Robolectric.buildActivity(type, started(setup)).setup().get()
}

internal fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity

/** Types [text] on the practice keyboard, each character with the gesture the lessons teach for it. */
internal fun KeyboardSurface.type(text: String, course: GuidedCourse = GuidedCourse(AppSettings())) {
    text.codePoints().forEach { point ->
        val route = course.routeFor(String(Character.toChars(point)))!!
        if (route.numeric != numeric) course.routeFor(Command.NUMERIC, numeric)!!.let { perform(it.key, it.gesture) }
        perform(route.key, route.gesture)
    }
}

/** One stroke on [key]: a tap, a slide, a slide out and back, a small circle or a hold. */
internal fun KeyboardSurface.perform(key: Int, gesture: Gesture) {
    val box = bounds.getValue(key)
    val reach = minOf(box.width(), box.height()) * 0.45f
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0)
        onTouchEvent(event)
        event.recycle()
    }
    fun toward(d: Direction, share: Float): Pair<Float, Float> {
        val dx = if (d.name.contains('W')) -1f else if (d.name.contains('E')) 1f else 0f
        val dy = if (d.name.contains('N')) -1f else if (d.name.contains('S')) 1f else 0f
        val scale = if (dx != 0f && dy != 0f) 0.7071f else 1f
        return box.centerX() + dx * scale * reach * share to box.centerY() + dy * scale * reach * share
    }
    val path = when (gesture) {
        is Gesture.Drag -> (1..6).map { toward(gesture.direction, it / 6f) }
        is Gesture.Return -> (1..6).map { toward(gesture.direction, it / 6f) } + (5 downTo 0).map { toward(gesture.direction, it / 6f) }
        is Gesture.Circle -> (0..36).map { i ->
            val angle = (if (gesture.clockwise) 1 else -1) * i * 2 * Math.PI / 36
            box.centerX() + (cos(angle) * reach * 0.7).toFloat() to box.centerY() + (sin(angle) * reach * 0.7).toFloat()
        }
        else -> emptyList()
    }
    val (startX, startY) = if (gesture is Gesture.Circle) path.first() else box.centerX() to box.centerY()
    send(MotionEvent.ACTION_DOWN, startX, startY)
    path.forEach { (x, y) -> send(MotionEvent.ACTION_MOVE, x, y) }
    if (gesture == Gesture.Hold) idle(700)
    val (x, y) = path.lastOrNull() ?: (box.centerX() to box.centerY())
    send(MotionEvent.ACTION_UP, x, y)
    idle(20)
}
