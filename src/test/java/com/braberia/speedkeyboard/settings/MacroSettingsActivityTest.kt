/*
 * Drives MacroSettingsActivity as Settings opens it and checks what reaches SettingsStore. One
 * test adds a macro containing an emoji escape, tries it, and saves it while a running keyboard
 * service picks it up. The same test then searches, edits, duplicates and deletes the macro.
 * Another test changes the ranking, the choice count and the date formats under macro options. The
 * last checks that private mode leaves the screen without an add button. Views are found by tag
 * and count as ready only once enabled, and every check polls because the results arrive later on
 * the main looper.
 */
package com.braberia.speedkeyboard.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.core.config.SavedMacro
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MacroSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var macros: MacroSettingsActivity

    private fun stored() = SettingsStore(app).load()

    /** The activity loads, searches and writes on its worker; results land on the main looper. */
    private fun <T> await(value: () -> T?): T {
        // Polls up to 200 times, idling the main looper and sleeping 10 ms between tries, about 2
        // s in all.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * A tagged view counts as found only when it is also enabled, so a click never goes to a
     * disabled control.
     */
    private fun <T : View> view(tag: String): T = await { macros.window.decorView.findViewWithTag<T>(tag)?.takeIf { it.isEnabled } }
    private fun click(tag: String) = view<View>(tag).performClick()
    /**
     * Clicks a tagged view in the latest dialog, polling until the dialog and the view exist.
     */
    private fun dialog(tag: String) = await { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<View>(tag) }.performClick()
    private fun title() = view<TextView>("macro-toolbar-title").text.toString()

    /** Opens the macros screen the way Settings › Macros does, through its access check. */
    private fun open() {
        // Settings opens on its macros section, and the intent it starts is replayed to build the
        // macros screen.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent().putExtra("open_section", "macros")).setup().get()
        macros = Robolectric.buildActivity(MacroSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // The macros screen stays open and starts nothing further, so the access check let it
        // through.
        assertFalse(macros.isFinishing)
        assertNull(shadowOf(macros).nextStartedActivity)
    }

    private fun openMacro(index: Int) {
        val list = view<ListView>("macro-manager-list")
        await { list.adapter.count.takeIf { it > index } }
        // The positions passed to performItemClick include the header rows, so the index is
        // shifted past them.
        list.performItemClick(null, list.headerViewsCount + index, 0)
    }

    @Test
    fun macrosAreAddedTriedSearchedEditedDuplicatedAndDeleted() {
        val keyboard = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        open()
        click("macro-add")
        view<EditText>("macro-shortcut").setText("brb")
        // The saved text keeps the <u1F600> escape. Trying the macro shows it expanded to the
        // emoji.
        view<EditText>("macro-text").setText("be right <u1F600>")
        click("macro-try")
        await { view<TextView>("macro-preview-output").text.toString().takeIf { it == "be right 😀" } }
        click("macro-toolbar-action")
        click("macro-save")
        await { stored().macros.singleOrNull()?.takeIf { it.trigger == "brb" } }
        // The service was built before the screen opened. It sees the new macro through its
        // settings, polled because the update arrives later.
        assertEquals("be right <u1F600>", await { keyboard.settings.macros.singleOrNull() }.expansion)

        view<EditText>("macro-manager-search").setText("zzz")
        // The count label reads "0 RESULTS" for no match and "1 RESULTS" for one match, with no
        // singular form.
        await { view<TextView>("macro-manager-count").text.toString().takeIf { it == "0 RESULTS" } }
        view<EditText>("macro-manager-search").setText("right")
        await { view<TextView>("macro-manager-count").text.toString().takeIf { it == "1 RESULTS" } }

        openMacro(0)
        assertEquals("Edit macro", title())
        view<EditText>("macro-text").setText("be right back")
        click("macro-save")
        await { stored().macros.singleOrNull()?.takeIf { it.expansion == "be right back" } }

        openMacro(0)
        // The first choice in the more menu duplicates the open macro. Giving the copy a new
        // shortcut keeps both, listed as brb, then brb2.
        click("macro-edit-more"); dialog("dialog-choice:0")
        view<EditText>("macro-shortcut").setText("brb2")
        click("macro-save")
        await { stored().macros.map { it.trigger }.takeIf { it == listOf("brb", "brb2") } }

        openMacro(0)
        // The second choice asks for deletion, confirmed in a follow-up dialog. Row 0 is brb here,
        // so brb2 stays.
        click("macro-edit-more"); dialog("dialog-choice:1"); dialog("dialog-action:Delete macro")
        await { stored().macros.map { it.trigger }.takeIf { it == listOf("brb2") } }
    }

    @Test
    fun macroOptionsAreSaved() {
        open()
        click("macro-options")
        assertEquals("Macro options", title())
        val ranking = stored().options.macroFrequencyRanking
        click("macro-ranking")
        // Waits for any change from the value read before, so the test works whichever ranking
        // value was stored.
        await { stored().options.macroFrequencyRanking.takeIf { it != ranking } }
        // Choice 4 gives a stored count of 5.
        click("macro-choice-count"); dialog("dialog-choice:4")
        await { stored().options.macroChoiceCount.takeIf { it == 5 } }
        click("macro-options-formats")
        await { ShadowDialog.getLatestDialog()?.window?.decorView?.findViewWithTag<EditText>("dialog-field:0") }.setText("yyyy-MM-dd")
        // Preview runs first; the pattern is stored only after Save formats.
        dialog("dialog-action:Preview"); dialog("dialog-action:Save formats")
        await { stored().options.datePattern.takeIf { it == "yyyy-MM-dd" } }
    }

    @Test
    fun macrosAreBlockedInPrivateMode() {
        // Private mode is set while one macro is already saved, so the missing add button is due
        // to the mode and not to an empty list.
        SettingsStore(app).update { it.copy(options = it.options.copy(privateMode = true), macros = listOf(SavedMacro(trigger = "brb", expansion = "be right back"))) }
        open()
        // The screen still opens with its title, but offers no way to add a macro.
        assertEquals("Macros", title())
        assertNull(macros.window.decorView.findViewWithTag<View>("macro-add"))
    }
}
