/*
 * Presents a menu of gesture demonstrations and, for each chosen gesture, a page with an
 * explanation, a looping path animation and a practice keyboard. Every screen is rebuilt from
 * scratch: page() stops any running DemoView and replaces the content with a fresh column, and
 * button() and text() then append to that column, so page() must run before them. menu() and
 * zoomMenu() collect a choice and hand it to custom(), either with hand-written point lists or
 * through show(), which pairs an explanation with coordinates from path(). The last DemoView is
 * kept in demo so it can be stopped on navigation, pause and destroy.
 */
package com.braberia.speedkeyboard.training

import android.app.Activity
import android.app.AlertDialog
import android.graphics.PointF
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.Profile
import com.braberia.speedkeyboard.settings.LayoutPractice
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsStore

class GestureTutorialActivity : Activity() {

    /**
     * Reassigned by every page() call; button() and text() add to whichever column is current, and
     * calling them before the first page() throws.
     */
    private lateinit var column: LinearLayout
    /**
     * The animation of the last demonstration page, or null until one has opened; it is not
     * cleared when leaving a page, so stop() can reach an already stopped view.
     */
    private var demo: DemoView? = null
    private var settings: AppSettings = AppSettings()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // An unreadable preference file should not make demonstrations unavailable;
        // training then falls back to default settings.
        settings = runCatching { SettingsStore(this).load() }.getOrElse { AppSettings() }
        menu()
    }

    /**
     * Builds a new scrolling page headed by the title; the padding values are raw pixels, not
     * density-scaled.
     */
    private fun page(title: String) {
        demo?.stop()
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 28, 20, 20)
        }
        column.addView(TextView(this).apply {
            text = title
            textSize = 25f
        })
        setContentView(ScrollView(this).apply { addView(column) }.also { SafeInsets.apply(it) })
    }

    private fun button(label: String, run: () -> Unit) {
        column.addView(Button(this).apply {
            text = label
            setOnClickListener { run() }
        })
    }

    private fun text(value: String) {
        column.addView(TextView(this).apply {
            text = value
            setPadding(0, 12, 0, 12)
            textSize = 16f
        })
    }

    private fun menu() {
        page("Gesture demonstrations / Gestes")
        text(frLabel("Watch a gesture, pause the animation, then try it on the keyboard below with your current labels and shortcuts."))
        // Letter keys use indices 0..8 internally but are labelled 1..9; the index is what path()
        // uses to place the key in the 3x3 grid.
        for (key in 0 until 9) button("Key ${key+1}: all taps, directions, returns and circles") {
            AlertDialog.Builder(this).setTitle(frLabel("Choose a gesture"))
                .setItems(Profile.gestures.toTypedArray()) { _, i ->
                    show(key, Profile.gestures[i])
                }.show()
        }
        // Control keys continue the numbering after the letters: Menu is 9, 123/ABC 10, Backspace
        // 11, Enter 12 and Space 13, matching the positions path() assigns.
        listOf("Menu","123/ABC","Backspace","Enter","Space").forEachIndexed { i, label ->
            val key = 9 + i
            button("$label gestures") {
                val c = listOf("TAP", "HOLD", "CIRCLE_CW", "CIRCLE_CCW")
                // Twenty choices: four in-place gestures, then a DRAG_ and a RETURN_ entry for
                // each of the eight compass directions, such as DRAG_NW, RETURN_NW, DRAG_N.
                val d = c + listOf("NW","N","NE","W","E","SW","S","SE")
                    .flatMap { listOf("DRAG_$it","RETURN_$it") }
                // The dialog's item index shadows the outer i, but key was captured beforehand, so
                // the chosen entry indexes d while the key stays fixed.
                AlertDialog.Builder(this).setTitle(frLabel("Control gesture"))
                    .setItems(d.toTypedArray()) { _, i -> show(key, d[i]) }.show()
            }
        }
        // The path starts at (3.5, 1.5), the 123/ABC key's centre in path()'s layout, repeats that
        // point to show the hold, then moves left into the grid.
        button("Quick phrase hold → choose → release") { custom(frLabel("Quick phrases"), "Hold 123/ABC, travel into the grid, choose a slot and release once. Leaving all slots after entering the grid cancels. Accessible phrase buttons are also available.",
            listOf(listOf(PointF(3.5f,1.5f),PointF(3.5f,1.5f),PointF(2.5f,1.5f),PointF(1.5f,1.5f)))) }
        // Two point lists, one per pointer: both start inside Menu around (3.5, 0.5); one travels
        // left to x = 0.4 and the other only to 3.9.
        button("Split / join with two pointers on Menu") { custom("Two-pointer split / join", "Begin both pointers on Menu and spread apart to split; join them to merge. The same actions are available in Layout settings.",
            listOf(listOf(PointF(3.4f,.5f),PointF(0.4f,.5f)), listOf(PointF(3.6f,.5f),PointF(3.9f,.5f)))) }
        button("Zoom: long gestures and large circles") { zoomMenu() }
        button("Calibration practice") { custom("Calibration", "Try taps, slow directions, returns and circles below. If recognition is too sensitive, adjust minimum drag and hold time in Settings → Layout and gestures. No timed score is required.",
            listOf(path(4, "DRAG_NE"))) }
    }

    private fun show(key: Int, gesture: String) {
        // Branch order matters: exact TAP and HOLD first, then the RETURN and CIRCLE prefixes, and
        // anything else is read as a drag toward the text after DRAG_.
        val explanation = when {
            gesture == "TAP" -> "Touch and release without crossing the drag threshold. / Touchez et relâchez."
            gesture == "HOLD" -> "Stay inside the starting key until the configured hold time. A resolved drag cancels hold. Releasing or changing fields cancels repeat."
            gesture.startsWith("RETURN") -> "Cross the drag threshold, reverse direction and return along the same corridor into the starting key. Release only after returning. A return commits once, not as two gestures."
            gesture.startsWith("CIRCLE") -> "Draw a consistent curved gesture. Ordinary default shortcuts accept roughly 200 degrees without perfect closure. Delete-all, Zoom and custom circle bindings require a deliberate closed circle. A thin back-and-forth stroke is not a circle; clockwise and counterclockwise may be assigned separately."
            else -> "Start anywhere inside the key and drag toward ${gesture.removePrefix("DRAG_")}. Small legends show direction, not separate tiny targets. The starting key owns the gesture even when the finger leaves it."
        }
        custom("Key ${key+1} · $gesture", explanation, listOf(path(key, gesture)))
    }

    private fun zoomMenu() {
        page("Zoom demonstrations")
        // Points are key centres on the grid's outer rows and columns, so each stroke spans 2 key
        // pitches, for example (0.5, 0.5) to (2.5, 0.5), above the 1.5 pitches the text asks for.
        val examples = listOf(
            Triple("Space: left → right", PointF(.5f,.5f), PointF(2.5f,.5f)),
            Triple("Backspace: right → left", PointF(2.5f,.5f), PointF(.5f,.5f)),
            Triple("Enter: T → I", PointF(.5f,2.5f), PointF(2.5f,.5f)),
            Triple("Space: A → S", PointF(.5f,.5f), PointF(2.5f,2.5f)),
            Triple("Backspace: I → T", PointF(2.5f,.5f), PointF(.5f,2.5f)))
        examples.forEach { (label, a, b) -> button(label) {
            custom(label, "Cross the opposite outer row/column with at least 1.5 key pitches. Release once. In Zoom, long commands resolve before short letter gestures.", listOf(listOf(a,b))) } }
        button("Cursor: long horizontal return") { custom("Zoom cursor return", "Reach the opposite outer column and return. No intermediate Space or Backspace is committed.",
            listOf(listOf(PointF(.5f,1.5f),PointF(2.5f,1.5f),PointF(.5f,1.5f)))) }
        button("Toggle numbers: T → I → T") { custom("Zoom numeric layer", "Long NE diagonal out-and-back toggles alphabet/numeric without inserting Enter.",
            listOf(listOf(PointF(.5f,2.5f),PointF(2.5f,.5f),PointF(.5f,2.5f)))) }
        button("Next profile: S → A → S") { custom("Zoom next profile", "Long NW diagonal out-and-back cycles profile.",
            listOf(listOf(PointF(2.5f,2.5f),PointF(.5f,.5f),PointF(2.5f,2.5f)))) }
        button("Exit: A → S → A or I → T → I") { custom("Exit Zoom", "Return to the starting corner after crossing the opposite corner. Accessible Exit Zoom and launcher recovery are always available.",
            listOf(listOf(PointF(.5f,.5f),PointF(2.5f,2.5f),PointF(.5f,.5f)))) }
        listOf(true,false).forEach { cw -> button(if(cw)"Large clockwise circle: Select All" else "Large counterclockwise circle: Dictation") {
            // 37 points every 10 degrees around the grid centre (1.5, 1.5) with radius 1.1, so the
            // circle spans 2.2 key pitches each way; the first and last points coincide, and the
            // sign of the angle sets the direction.
            val points = (0..36).map { i -> val a=(if(cw)1 else -1)*i*2*Math.PI/36; PointF((1.5+1.1*kotlin.math.cos(a)).toFloat(),(1.5+1.1*kotlin.math.sin(a)).toFloat()) }
            custom("Whole-grid circle", "Span at least two key pitches in both dimensions. Large circles take priority over diagonal return commands. Dictation remains explicit and unavailable in Private Mode.", listOf(points)) } }
    }

    private fun custom(title: String, description: String, paths: List<List<PointF>>) {
        page(title)
        button("‹ All demonstrations") { menu() }
        text(description)
        // The reduce-motion option is handed to the animation, and the view is stored in demo so
        // later page changes and lifecycle callbacks can stop it.
        val animation = DemoView(this, paths, settings.options.reduceMotion)
        demo = animation
        // Width -1 is MATCH_PARENT; the height is 280 dp converted to pixels, e.g. 840 px at
        // density 3.
        column.addView(animation, LinearLayout.LayoutParams(-1, (280 * resources.displayMetrics.density).toInt()))
        button("Pause / resume animation") { animation.toggle() }
        button("Replay from start") { animation.replay() }
        text("Try it locally / Essayez ici")
        // The practice keyboard receives the same settings loaded in onCreate.
        column.addView(LayoutPractice(this, settings))
    }

    // Coordinates are in key units: letter keys 0..8 form a 3x3 grid, control keys sit in the
    // column at x = 3.5, and any later key is placed below the grid.
    private fun path(key: Int, gesture: String): List<PointF> {
        val a = when {
            // Example: key 4 gives (1.5, 1.5), the centre key; key 7 gives (1.5, 2.5).
            key in 0..8 -> PointF((key%3)+.5f,(key/3)+.5f)
            key in 9..12 -> PointF(3.5f,(key-9)+.5f)
            else -> PointF(1.5f,3.5f)
        }
        // A small circle of radius 0.28 around the key centre, 37 points at 10-degree steps.
        // CIRCLE_CCW also ends with CW, so the extra CCW check is what gives it the negative sign.
        if(gesture.startsWith("CIRCLE")) return (0..36).map { i -> val s=if(gesture.endsWith("CW")&&!gesture.endsWith("CCW"))1 else -1; val angle=s*i*2*Math.PI/36; PointF(a.x+(kotlin.math.cos(angle)*0.28).toFloat(),a.y+(kotlin.math.sin(angle)*0.28).toFloat()) }
        // Two identical points: the finger stays on the key centre.
        if(gesture=="TAP"||gesture=="HOLD") return listOf(a,a)
        // For DRAG_NE, d is NE, giving dx = 0.65 and dy = -0.65, so key 4 ends at (2.15, 0.85),
        // past the key edge 0.5 from the centre.
        val d = gesture.substringAfter('_')
        val dx = (if(d.contains('W'))-.65f else if(d.contains('E')).65f else 0f)
        val dy = (if(d.contains('N'))-.65f else if(d.contains('S')).65f else 0f)
        val b = PointF(a.x+dx, a.y+dy)
        // A return goes out to b and back to the start point, while a drag ends at b.
        return if(gesture.startsWith("RETURN")) listOf(a,b,a) else listOf(a,b)
    }

    /**
     * The current animation is halted whenever the activity pauses or is destroyed; no onResume
     * override restarts it.
     */
    override fun onPause() { demo?.stop(); super.onPause() }
    override fun onDestroy() { demo?.stop(); super.onDestroy() }
}
