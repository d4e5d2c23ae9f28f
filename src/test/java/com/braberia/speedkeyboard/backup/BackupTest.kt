/*
 * Exercises backup and restore through BackupActivity and BackupRepository. Helpers fill every
 * data category, snapshot what a restore must bring back and clear the app. They drive the screen
 * through visible labels, a faked document picker and the password fields. The tests cover a
 * password-protected full round trip, merge versus replace, recovery of a restore that died
 * partway through BackupJournal, and navigation from Settings into backup's info pages. Repository
 * calls run on their own thread, and UI steps spin the main looper until the expected label
 * appears.
 */
package com.braberia.speedkeyboard.backup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.braberia.speedkeyboard.core.backup.FullBackupArchive
import com.braberia.speedkeyboard.core.config.PersonalWord
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.config.QuickPhrase
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.notepad.NotepadDraft
import com.braberia.speedkeyboard.core.notepad.NotepadSnapshot
import com.braberia.speedkeyboard.notepad.NotepadRepository
import com.braberia.speedkeyboard.reminders.ReminderRepeat
import com.braberia.speedkeyboard.reminders.ReminderStore
import com.braberia.speedkeyboard.settings.ClipboardHistory
import com.braberia.speedkeyboard.settings.ClipboardImageStore
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One store is shared by fill, clear, snapshot and the tests, so a reminder created through it
     * is seen by all of them.
     */
    private val reminders = ReminderStore(app)

    /**
     * Makes up to 400 rounds of idling the main looper and sleeping 25 ms, and returns the first
     * non-null value.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * Searches depth-first, checking each parent before its children, and returns the first view
     * the test accepts or null.
     */
    private fun find(root: View, test: (View) -> Boolean): View? = when {
        test(root) -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), test) }
        else -> null
    }

    /**
     * Matches exact text, and because buttons are TextViews they are found by their labels too.
     */
    private fun Activity.shown(label: String) = find(window.decorView) { it is TextView && it.text.toString() == label }

    /**
     * Waits for the label first, because the screen may still be changing pages when a click is
     * asked for.
     */
    private fun Activity.click(label: String) = await { shown(label) }.performClick()

    /**
     * Acts on the dialog shown last and finds the action by its "dialog-action:" tag.
     */
    private fun dialogAction(label: String) =
        (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView.findViewWithTag<View>("dialog-action:$label").performClick()

    /** Repository work runs off the main thread, as the screen's worker runs it. */
    private fun <T> offMain(action: () -> T): T = Executors.newSingleThreadExecutor().run { try { submit(action).get() } finally { shutdown() } }

    /**
     * Replaces the whole notebook. Ids combine the index and the text length so they differ within
     * one call, and the first draft becomes current. The call needs at least one text, because
     * first() throws on an empty list.
     */
    private fun notes(vararg texts: String) = offMain {
        NotepadRepository.withTransfer(app) {
            val drafts = texts.mapIndexed { index, text -> NotepadDraft("note-$index-${text.length}", text, 1L, 2L) }
            replace(NotepadSnapshot(drafts.first().id, drafts))
        }
    }

    private fun notebook() = offMain { NotepadRepository.withTransfer(app) { snapshot() } }.drafts.map { it.text }

    /** Everything a restore must bring back. Restored clips and reminders get new ids, and reminders come back paused. */
    private fun contents() = listOf(
        SettingsStore(app).load(),
        notebook(),
        ClipboardHistory(app).items().map { listOf(it.text, it.image?.digest, it.image?.let { image -> ClipboardImageStore(app).readOriginal(image.blobId)?.toList() }) },
        reminders.all().map { listOf(it.title, it.localTime, it.repeat) },
    )

    /**
     * Puts at least one item in each category: settings with sound on, a macro, a changed first
     * phrase, a personal word, a practice record, two notes, a text clip, a 20×10 red PNG clip and
     * a weekly reminder.
     */
    private fun fillEveryCategory() {
        SettingsStore(app).update { settings ->
            settings.copy(
                options = settings.options.copy(sound = true),
                macros = listOf(SavedMacro(trigger = "brb", expansion = "be right back")),
                phrases = settings.phrases.mapIndexed { index, phrase -> if (index == 0) QuickPhrase("See you soon", "Bye") else phrase },
                personalWords = listOf(PersonalWord("zebra", "en")),
                practiceRecords = listOf(PracticeRecord("run-1", 1L, "Ann", "LETTER_DROP", 1, "Default", "en", false, 120, 2, 1, 60_000L, false, 0, 0)),
            )
        }
        notes("Gate code 4312", "Groceries")
        ClipboardHistory(app).capture("copied text", sensitive = false, explicit = true)
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Both staging the PNG and capturing it as an image clip must succeed, so the backup can
        // offer one image.
        assertTrue(ClipboardHistory(app).captureImage(ClipboardImageStore(app).stage(png.toByteArray().inputStream(), "image/png") { true }) { true })
        reminders.create("Dentist", LocalDateTime.of(2030, 1, 2, 9, 0), ReminderRepeat.WEEKLY)
    }

    /**
     * Notes are cleared by writing a single empty note, since notes() needs a draft to make
     * current.
     */
    private fun clearApp() {
        SettingsStore(app).clearAll()
        ClipboardHistory(app).clear()
        // Each reminder is deleted with its current revision.
        reminders.all().forEach { reminders.delete(it.id, it.revision) }
        notes("")
    }

    /** Android's file picker answers with a document that reads and writes [file]. */
    private fun Activity.pick(file: File) {
        // Waits for the screen to ask for a document, then serves a single content URI whose
        // writes and reads go to file. It then answers the request with RESULT_OK and that URI.
        val picker = await { shadowOf(this).nextStartedActivityForResult }
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        shadowOf(contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        shadowOf(this).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
    }

    private fun Activity.password(vararg fields: String) {
        // The parent of the first EditText holds the password fields. Its EditTexts are filled in
        // order, and zip stops at the shorter list, so a single value fills only the first field.
        val inputs = await { find(window.decorView) { it is EditText }?.let { (it.parent as ViewGroup) } }
        (0 until inputs.childCount).map(inputs::getChildAt).filterIsInstance<EditText>().zip(fields).forEach { (input, text) -> input.setText(text) }
    }

    @Test
    fun protectedBackupOfEveryCategoryRestoresIntoAClearedApp() {
        fillEveryCategory()
        // before holds the settings, the note texts, each clip's text with its image digest and
        // original bytes, and each reminder's title, time and repeat. The bytes are turned into a
        // List so that equality compares content, not array identity.
        val before = contents()
        val file = File(app.cacheDir, "Speed-backup.spk")

        var screen = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        screen.click("Create backup")
        await { screen.window.decorView.findViewWithTag<View>("backup-category:WORDS") }
        // Clicks the toggle of every category except SETTINGS, then includes the one staged image
        // that the label counts.
        BackupRepository.Category.entries.filter { it != BackupRepository.Category.SETTINGS }
            .forEach { screen.window.decorView.findViewWithTag<View>("backup-category:${it.name}").performClick() }
        screen.click("Include clipboard images (1)")
        screen.click("Continue")
        // The password and its confirmation.
        screen.password("correct horse", "correct horse")
        screen.click("Choose save location")
        screen.pick(file)
        screen.click("Done")
        // The file is read as ISO-8859-1, one char per byte, so a note's plaintext would show up
        // as a substring.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("Gate code"))

        clearApp()
        assertTrue(contents() != before)
        // A first ledger write cut short leaves only its ".new" file; restoring still records its assets.
        File(app.filesDir, "speed-transfer-assets-v1.new").writeText("stage/")
        screen = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        screen.click("Restore from file")
        screen.pick(file)
        // A wrong password must end on the failure page, and the screen must go back to the backup
        // start for a second try.
        screen.password("wrong password")
        screen.click("Unlock & review")
        await { screen.shown("Operation did not finish") }
        screen.click("Back to backup")
        screen.click("Restore from file")
        screen.pick(file)
        screen.password("correct horse")
        screen.click("Unlock & review")
        // Switches from the default to replacing the selected categories, which is then confirmed
        // in a dialog.
        screen.click("Replace selected categories instead…")
        dialogAction("Replace selected data")
        await { screen.shown("Restore finished") }
        assertEquals(before, contents())
        // Reminders come back disabled; the snapshot leaves out the enabled flag, so it can still
        // equal before.
        assertTrue(reminders.all().none { it.enabled })
    }

    @Test
    fun mergeKeepsCurrentItemsWhileReplaceSwapsThem() {
        val repository = BackupRepository(app)
        notes("From backup")
        SettingsStore(app).update { it.copy(personalWords = listOf(PersonalWord("zebra", "en"))) }
        val selection = BackupRepository.Selection(setOf(BackupRepository.Category.NOTES, BackupRepository.Category.WORDS))
        // The archive holds the notebook and the word as they are now. The later edits are what
        // merge or replace must act on.
        val archive = offMain { repository.export(selection) }
        fun restore(replace: Boolean) = offMain {
            // Each restore gets its own copy of the entry arrays, so whatever preview or restore
            // does to them cannot affect the next run.
            val copy = FullBackupArchive(archive.createdAt, archive.sourceVersion, archive.entries.mapValues { it.value.copyOf() })
            // An empty replace set merges every selected category, while passing all of them
            // replaces each one.
            repository.restore(repository.preview(copy), selection, if (replace) selection.categories else emptySet())
        }
        fun words() = SettingsStore(app).load().personalWords.map { it.word }

        notes("Local")
        SettingsStore(app).update { it.copy(personalWords = listOf(PersonalWord("apple", "en"))) }
        assertTrue(restore(replace = false).successful)
        // Merge keeps the local note first and adds the backup's note after it; the words follow
        // the same order.
        assertEquals(listOf("Local", "From backup"), notebook())
        assertEquals(listOf("apple", "zebra"), words())
        assertTrue(restore(replace = true).successful)
        assertEquals(listOf("From backup"), notebook())
        assertEquals(listOf("zebra"), words())
    }

    @Test
    fun interruptedRestoreIsRecoveredOrItsSafetyCopyDiscarded() {
        val repository = BackupRepository(app)
        val selection = BackupRepository.Selection(setOf(BackupRepository.Category.NOTES, BackupRepository.Category.REMINDERS))
        notes("From backup")
        reminders.create("From backup", LocalDateTime.of(2030, 1, 1, 8, 0))
        val archive = offMain { repository.export(selection) }
        notes("Local")
        reminders.all().forEach { reminders.delete(it.id, it.revision) }
        val journal = BackupJournal(app)
        /** The process dies once both categories are written, before the journal is cleared. */
        fun interruptedRestore() {
            val copy = FullBackupArchive(archive.createdAt, archive.sourceVersion, archive.entries.mapValues { it.value.copyOf() })
            // The fault hook receives step names. Throwing at the step after REMINDERS is written
            // stops the restore with both categories written and the journal still present.
            repository.fault = { if (it == "after-write:REMINDERS") throw AssertionError("process died") }
            // offMain rethrows the failure, and runCatching turns it into a failed Result.
            assertTrue(runCatching { offMain { repository.restore(repository.preview(copy), selection, selection.categories) } }.isFailure)
            repository.fault = {}
            assertEquals(setOf("NOTES", "REMINDERS"), journal.categories())
        }

        interruptedRestore()
        // Deleting a restored reminder takes its category out of the journal.
        reminders.all().forEach { reminders.delete(it.id, it.revision) }
        assertEquals(setOf("NOTES"), journal.categories())
        var screen = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        // With the journal naming only NOTES, recovery must bring back the notebook as it was
        // before the restore and remove the journal.
        screen.click("Recover interrupted restore")
        dialogAction("Run recovery")
        await { screen.shown("Original data recovered") }
        assertEquals(listOf("Local"), notebook())
        assertFalse(journal.exists())

        interruptedRestore()
        // The notebook is edited after the restore. The test then keeps the current data and
        // discards the safety copy, which must keep the edit and remove the journal.
        notes("Edited after the restore")
        screen = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        screen.click("Recover interrupted restore")
        dialogAction("Run recovery")
        screen.click("Keep current data and discard safety copy…")
        dialogAction("Discard safety copy")
        await { screen.shown("Current data kept") }
        assertEquals(listOf("Edited after the restore"), notebook())
        assertFalse(journal.exists())
    }

    @Test
    fun settingsOpensBackupWhoseInfoPagesAndPresetToolsOpen() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.window.decorView.findViewWithTag<View>("settings-action:Backup and restore").performClick()
        // The backup screen is built from the intent Settings started, so it opens the way
        // Settings launched it.
        val screen = Robolectric.buildActivity(BackupActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        screen.click("Move to another device")
        await { screen.shown("Move your data") }
        screen.click("Back")
        screen.click("Privacy and backup contents")
        await { screen.shown("Backup privacy") }
        screen.click("Back to backup")
        screen.click("Preset tools and previous settings")
        // The preset tools button leaves backup for Settings and asks it to open its backup_legacy
        // section.
        val presets = shadowOf(screen).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, presets.component!!.className)
        assertEquals("backup_legacy", presets.getStringExtra("open_section"))
    }
}
