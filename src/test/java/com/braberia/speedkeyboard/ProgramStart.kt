/*
 * The single test runs in a fixed order. It reports the application class, shows SetupActivity,
 * puts a focused EditText in a plain Activity, then creates SpeedInputMethodService and wires it
 * to that field by reflection. Only after that come onStartInput, onCreateInputView and
 * onStartInputView. Every capture goes through save, which lays out a view that has no size yet
 * before drawing it. The only assertion is that the keyboard has a non-zero size; the rest is
 * printed.
 */
package com.braberia.speedkeyboard

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The program's start under Robolectric, its host here (README: "Start"): the application, the launcher
 * SetupActivity, and the keyboard bound to an EditText with its input view shown. Each screen is saved as a PNG
 * under target/screens/ and what was opened is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStart {
    /**
     * The path is relative to the test's working directory, and mkdirs creates the directory if it
     * is missing.
     */
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Prints the parent class of the application's class.
        println("started ${app.javaClass.superclass.name}")

        // visible() attaches the window, so the decor view is laid out before it is saved.
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().visible().get()
        save(setup.window.decorView, "setup")
        println("opened the launcher ${setup.javaClass.name}")

        val host = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val editor = EditText(host).apply { hint = "Type here" }
        host.setContentView(editor)
        editor.requestFocus()
        val info = EditorInfo().apply {
            inputType = InputType.TYPE_CLASS_TEXT
            packageName = host.packageName
        }
        val service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        // What the system's input method manager does when the keyboard binds to the focused field.
        fun set(name: String, value: Any?) =
            InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        set("mStartedInputConnection", editor.onCreateInputConnection(info))
        set("mInputEditorInfo", info)
        set("mInputStarted", true)
        // Input is started before the view is created, and onStartInputView comes last.
        service.onStartInput(info, false)
        val keyboard = service.onCreateInputView()
        service.onStartInputView(info, false)
        // Runs the tasks posted during startup so the keyboard settles before it is captured.
        ShadowLooper.idleMainLooper()
        save(keyboard, "keyboard")
        println("opened the keyboard ${service.javaClass.name} over an EditText")
        assertTrue(keyboard.width > 0 && keyboard.height > 0)
    }

    private fun save(view: View, name: String) {
        val metrics = view.resources.displayMetrics
        // A view that was never attached, like the keyboard here, gets the exact screen width and
        // at most the screen height before layout.
        if (view.width == 0 || view.height == 0) {
            view.measure(
                View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST),
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // An ARGB bitmap starts transparent, so it is filled white before the view draws over it.
        Canvas(bitmap).apply { drawColor(Color.WHITE) }.also(view::draw)
        val file = File(screens, "$name.png")
        // PNG is lossless, so the quality value of 100 does not affect the output.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${view.width}x${view.height})")
    }
}
