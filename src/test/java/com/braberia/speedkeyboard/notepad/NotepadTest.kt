/*
 * Drives the keyboard's notepad end to end under Robolectric and checks how notes are stored. One
 * test binds the input method service to an EditText by setting private InputMethodService fields
 * and opens the notepad through a control action. It then types, waits for the automatic save,
 * moves between the editor, the drafts list and search, and inserts a note into the field. The
 * other test writes a notebook in the legacy file format and runs the migration on a worker
 * thread. It checks that the note survives, that the database column holds no plaintext, and that
 * a stored value is refused when read under another note id or field name.
 */
package com.braberia.speedkeyboard.notepad

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.braberia.speedkeyboard.SpeedInputMethodService
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.notepad.NotepadCodec
import com.braberia.speedkeyboard.core.notepad.NotepadDraft
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class NotepadTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls up to 400 times and fails with "timed out" after the last try. Each round moves the
     * paused main looper's clock forward 50 ms so delayed posts such as the autosave can fire,
     * then sleeps 10 ms so background work can post back. The first non-null value is returned.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("timed out")
    }

    /**
     * Depth-first search that visits children in index order and returns the first view, the root
     * included, that passes test.
     */
    private fun find(root: View, test: (View) -> Boolean): View? = when {
        test(root) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), test) }
        else -> null
    }

    /** Visible up to the keyboard's own root (the input view is not attached to a window here). */
    private fun visible(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let(::visible) != false

    /**
     * Needs an exact label match on a visible TextView, so the same label left on a hidden screen
     * is never picked.
     */
    private fun shown(root: View, label: String) =
        find(root) { it is TextView && it.text.toString() == label && visible(it) }

    /**
     * Waits until the labelled view is shown before clicking it.
     */
    private fun click(root: View, label: String) = await { shown(root, label) }.performClick()

    /** Work the notebook does off the main thread (transfers, migration). */
    private fun <T> offMain(action: () -> T): T = Executors.newSingleThreadExecutor().run { try { submit(action).get() } finally { shutdown() } }

    /**
     * Reads the texts of all drafts from a snapshot taken through the repository's transfer path,
     * run on a worker like the other offMain calls.
     */
    private fun notebook() = offMain { NotepadRepository.withTransfer(app) { snapshot() } }.drafts.map { it.text }

    @Test
    fun keyboardNotepadWritesAutosavesBrowsesSearchesAndInserts() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val field = EditText(activity).also { activity.setContentView(it); it.requestFocus() }
        val service = Robolectric.buildService(SpeedInputMethodService::class.java).create().get()
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT; packageName = activity.packageName }
        // Sets a private InputMethodService field by reflection. The three fields set below make
        // the service write to the EditText's input connection without a system binding.
        fun set(name: String, value: Any?) = InputMethodService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(service, value)
        set("mStartedInputConnection", field.onCreateInputConnection(info))
        set("mInputEditorInfo", info)
        set("mInputStarted", true)
        // onStartInput comes before onCreateInputView and onStartInputView, the order in which the
        // platform calls them.
        service.onStartInput(info, false)
        val input = service.onCreateInputView()
        service.onStartInputView(info, false)
        // Sends each character as its own Text action, as separate key presses would.
        fun type(text: String) = text.forEach { service.dispatch(Action.Text(it.toString())) }

        // Opens the notepad through the same command a key sends. The panel is found inside the
        // input view once the looper has run.
        service.dispatch(Action.Control(Command.NOTEPAD))
        val panel = await { find(input) { it is NotepadPanel } }
        click(panel, "Create your first note")
        val editor = await { find(panel) { it is EditText && visible(it) } as EditText? }
        type("Shopping list: café")
        assertEquals("Shopping list: café", editor.text.toString())
        // Saved by itself a moment after typing stops.
        await { notebook().takeIf { it == listOf("Shopping list: café") } }
        // The status label shows that the automatic save reached the panel too.
        await { shown(panel, "Saved locally (Automatic)") }

        // Waits for a visible list that holds exactly count drafts, so each call also waits for
        // the list to refresh.
        fun drafts(count: Int) = await { find(panel) { it is ListView && visible(it) && it.count == count } as ListView? }
        click(panel, "Drafts")
        drafts(1)
        click(panel, "New note")
        // New note reuses the same editor, which becomes visible again and empty.
        await { editor.takeIf { visible(it) && it.text.isEmpty() } }
        type("Call Anna")
        click(panel, "Drafts")
        val list = drafts(2)
        click(panel, "Search")
        (find(panel) { it is EditText && visible(it) } as EditText).setText("CAFE")
        await { list.takeIf { it.count == 1 } }
        // Picks the single remaining row before inserting its text into the app.
        list.performItemClick(null, 0, 0)
        click(panel, "Insert into app")
        assertEquals("Shopping list: café", field.text.toString())
        // After the insert, the panel is hidden, detached from the keyboard, or both.
        assertFalse(visible(panel) && panel.parent != null)
    }

    @Test
    fun oldNotebookIsMigratedIntoTheEncryptedOne() {
        val draft = NotepadDraft("legacy-1", "Door code 4312", 1L, 2L)
        // Encodes a one-draft snapshot with the notepad codec and writes it under the legacy file
        // name.
        File(app.filesDir, NotepadRepository.LEGACY_NAME).writeBytes(NotepadCodec.encode(NotepadSnapshot(draft.id, listOf(draft))))
        offMain { NotepadRepository.migrateExisting(app) }
        // The legacy file is deleted once its notes have been moved.
        assertFalse(File(app.filesDir, NotepadRepository.LEGACY_NAME).exists())
        assertEquals(listOf("Door code 4312"), notebook())
        // Reads the raw body column straight from the database file, bypassing the repository, to
        // see what is kept on disk.
        val stored = SQLiteDatabase.openDatabase(File(app.filesDir, NotepadRepository.DATABASE_NAME).path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT body FROM notes", null).use { it.moveToFirst(); it.getString(0) }
        }
        // The digits of the note do not appear in the stored body, so the text is not written as
        // plaintext.
        assertFalse(stored.contains("4312"))
        assertEquals("Door code 4312", NotesContent.decode(stored, "legacy-1", "body"))
        // Plaintext, or a value moved to another note or field, is refused.
        assertThrows(IllegalArgumentException::class.java) { NotesContent.decode("Door code 4312", "legacy-1", "body") }
        // runCatching accepts any exception type here, while the plaintext case above must throw
        // IllegalArgumentException.
        assertTrue(runCatching { NotesContent.decode(stored, "other-note", "body") }.isFailure)
        assertTrue(runCatching { NotesContent.decode(stored, "legacy-1", "label") }.isFailure)
    }
}
