/*
 * Runs a wizard that exports chosen keyboard data to a file the user picks, imports and restores
 * such a file, and reports or resumes an interrupted restore, with the data work done by
 * BackupRepository and FullBackupCodec. Each page is rebuilt from scratch by base(), which moves a
 * generation counter; buttons, dialogs, switches, background jobs and picker results record that
 * counter and are ignored once it has moved. Slow steps go through work(), which shows a progress
 * page, runs the step on one background thread and returns to the UI thread, either to render the
 * next page or to wipe and drop the result. Files are chosen with the platform document picker
 * through startActivityForResult, and the pending request code also blocks every other click until
 * the result arrives. Passwords, encoded backups and decoded archives live in char and byte arrays
 * that are zero-filled as soon as each step is done with them.
 */
package com.braberia.speedkeyboard.backup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher
import com.braberia.speedkeyboard.core.backup.FullBackupArchive
import com.braberia.speedkeyboard.core.backup.FullBackupCodec
import com.braberia.speedkeyboard.preview.CustomerAccess
import com.braberia.speedkeyboard.reminders.RemindersActivity
import com.braberia.speedkeyboard.settings.ModernDialogs
import com.braberia.speedkeyboard.settings.SafeInsets
import com.braberia.speedkeyboard.settings.SettingsActivity
import com.braberia.speedkeyboard.settings.SettingsStyle
import com.braberia.speedkeyboard.settings.SettingsSwitchRow
import com.braberia.speedkeyboard.settings.readBytesBounded
import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** Manual backup and restore through the Android file picker. */
class BackupActivity : Activity() {
    /**
     * Created in onCreate only after the access check passes, so onResume and onActivityResult
     * test isInitialized before they rely on it.
     */
    private lateinit var repository: BackupRepository
    private lateinit var content: LinearLayout
    private lateinit var footer: LinearLayout
    /**
     * One daemon thread, so jobs from work() run strictly one after another and the thread does
     * not keep the process alive; onDestroy shuts it down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "speed-backup-io").apply { isDaemon = true }
    }

    /**
     * Moved by every base() call and by onDestroy. Callbacks record it when they are created and
     * do nothing if it has changed since, so a click, switch flip, dialog action, job result or
     * picker result that belongs to an earlier page is ignored.
     */
    private var generation = 0L
    /**
     * True only between onResume and onPause of a fully created activity. prepareExport reads it
     * to decide whether to open the picker at once or show a button.
     */
    private var resumed = false
    /**
     * Set while a work() job runs. It blocks new jobs, button and dialog actions, category
     * switches and back navigation until the job's result reaches the UI thread.
     */
    private var busy = false
    /**
     * The dialog from confirm(). base(), onStop and onDestroy dismiss it so it cannot act on a
     * page that has been replaced.
     */
    private var dialog: Dialog? = null
    /**
     * Request code of the open document picker, or null. While it is set, every control and
     * confirm action is ignored, and onActivityResult accepts only a result carrying this exact
     * code.
     */
    private var pickerRequest: Int? = null
    /**
     * PICKER_EXPORT or PICKER_IMPORT, telling onActivityResult whether the chosen file is written
     * to or read from.
     */
    private var pickerOperation = 0
    /**
     * Generation recorded when the picker opened; a result that arrives after the page has changed
     * is dropped.
     */
    private var pickerGeneration = 0L
    /**
     * Page key set by base(). back() finishes the activity only from "home", and the key also
     * picks the badge shown above the content.
     */
    private var page = "home"
    /**
     * Categories switched on in the export and restore pages. It is reset to settings alone before
     * an export and set to the backup's own categories after decoding.
     */
    private var selected = mutableSetOf(BackupRepository.Category.SETTINGS)
    private var includeImages = false
    /**
     * Counts from repository.inventory(), read by selectExport to label each switch; when it is
     * null every count shows as 0.
     */
    private var inventory: BackupRepository.Inventory? = null
    /**
     * Encoded backup waiting for a save destination. It is held here until onActivityResult hands
     * it to the save job, and every path that drops it zero-fills it first.
     */
    private var pendingExport: ByteArray? = null
    /**
     * Recorded before the password array is zeroed, so later pages can still say whether the saved
     * file is encrypted.
     */
    private var pendingExportEncrypted = false
    /**
     * Raw bytes of a chosen file waiting for a password. decodeImport takes them over and sets
     * this field to null.
     */
    private var pendingImport: ByteArray? = null
    /**
     * Whether the chosen file was encrypted; reviewRestore shows a warning when it is not.
     */
    private var importEncrypted = false
    private var archive: FullBackupArchive? = null
    /**
     * Parsed restore preview shown on the review pages. clearArchive closes it unless it is
     * activeRestore.
     */
    private var preview: BackupRepository.Preview? = null
    /**
     * The preview a restore job is using. While it is set, clearArchive leaves it open, because
     * the job closes it itself in a finally block.
     */
    private var activeRestore: BackupRepository.Preview? = null
    /**
     * Password inputs on the current page, kept so their text can be cleared on stop, on destroy
     * and on every page change.
     */
    private var passwordFields = emptyList<EditText>()

    /**
     * Palette values read once from SettingsStyle when the activity is constructed.
     */
    private val ink = SettingsStyle.ink
    private val blue = SettingsStyle.accent
    private val muted = SettingsStyle.muted
    private val border = SettingsStyle.border

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the access check fails, the activity finishes with repository still uninitialized;
        // later lifecycle callbacks test for that case.
        if (!CustomerAccess.require(this, "configuration_backup")) {
            finish()
            return
        }
        SafeInsets.configureWindow(this)
        repository = BackupRepository(this)
        // Keep picker request codes unique across activity recreation.
        if (savedInstanceState != null) {
            // The counter lives in the companion object and may have restarted at 1000 in a new
            // process. Raising it to the saved value keeps new codes above any issued before: a
            // saved 1004 with a live 1000 gives 1004, so the next launch uses 1005.
            val restored = savedInstanceState.getInt("last-picker-code")
            nextPickerCode.updateAndGet { maxOf(it, restored) }
        }
        // From API 33 the dispatcher callback handles back, while onBackPressed covers older
        // releases; both go through back().
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { back() }
        }
        // A non-null bundle means the screen was recreated. In-memory buffers and passwords were
        // not saved, so home explains that the file must be chosen again.
        val restored = savedInstanceState != null
        // The first page is always a recovery check: a pending restore journal opens the recovery
        // page instead of home.
        work(
            frLabel("Checking recovery"),
            frLabel("Local recovery status could not be read. Check storage before starting a restore."),
            { repository.recoveryStatus() },
        ) { status ->
            if (status.pending) {
                showRecovery(status)
            } else {
                home(
                    if (restored) {
                        frLabel("For your privacy, file contents and passwords were not retained after this screen restarted. Choose the file again if needed.")
                    } else {
                        null
                    },
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Stays false if onCreate ended early, before repository was set.
        resumed = this::repository.isInitialized && !isFinishing
    }

    override fun onPause() {
        resumed = false
        super.onPause()
    }

    override fun onStop() {
        // Clears typed passwords whenever the screen leaves view; the fields stay registered, so
        // the page can still be used on return.
        passwordFields.forEach { it.text.clear() }
        dialog?.dismiss()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("restarted", true)
        // Saved so that a recreated screen can lift the shared counter above the codes already
        // handed out.
        outState.putInt("last-picker-code", nextPickerCode.get())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Moving the generation makes a job that is still running hand its result to its discard
        // callback instead of rendering a page.
        generation++
        pickerRequest = null
        dialog?.dismiss()
        clearPasswords()
        // Wipes buffers that were still waiting for a picker or a password.
        pendingExport?.fill(0)
        pendingImport?.fill(0)
        clearArchive()
        // shutdown lets a job that is already queued or running finish, but accepts no new ones.
        worker.shutdown()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    @Deprecated("Back dispatcher is registered on API 33 and later")
    override fun onBackPressed() {
        back()
    }

    /**
     * Order matters here. A running job blocks back entirely, and an open dialog is cancelled
     * before anything else. The home page closes the activity, while any other page drops pending
     * file bytes, the picker request and the preview, then returns home.
     */
    private fun back() {
        if (busy) {
            Toast.makeText(this, frLabel("Please wait for this operation to finish."), Toast.LENGTH_SHORT).show()
        } else if (dialog?.isShowing == true) {
            dialog?.cancel()
        } else if (page == "home") {
            finish()
        } else {
            // Once the request is cleared, a late picker result no longer matches and is ignored.
            pickerRequest = null
            pendingExport?.fill(0)
            pendingExport = null
            pendingImport?.fill(0)
            pendingImport = null
            clearArchive()
            home()
        }
    }

    /**
     * Converts density-independent pixels by truncation: at density 2.625, dp(14) is 36.75, which
     * becomes 36 pixels.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Rounded background used by buttons, notes and password fields; stroke adds a one-dp border.
     */
    private fun shape(fill: Int, stroke: Boolean = false) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(14).toFloat()
        if (stroke) setStroke(dp(1), border)
    }

    /**
     * Empties the fields and forgets them; base() calls this on every page change.
     */
    private fun clearPasswords() {
        passwordFields.forEach { it.text.clear() }
        passwordFields = emptyList()
    }

    /**
     * Zero-fills the archive entries and drops the preview reference. A preview that equals
     * activeRestore is dropped without being closed, since the restore job still reads it.
     */
    private fun clearArchive() {
        archive?.entries?.values?.forEach { it.fill(0) }
        archive = null
        preview?.takeIf { it !== activeRestore }?.close()
        preview = null
    }

    /**
     * Every page starts here. It moves the generation so that controls built for the previous page
     * stop working, dismisses any dialog, clears password fields and replaces the whole view tree.
     * content and footer are recreated, so callers add their views after this call.
     */
    private fun base(title: String, currentPage: String, secureScreen: Boolean = false) {
        generation++
        dialog?.dismiss()
        dialog = null
        clearPasswords()
        page = currentPage
        // FLAG_SECURE keeps the password pages out of screenshots and the recent-apps preview, and
        // it is cleared again on every other page.
        if (secureScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(20), dp(8), dp(20), dp(12))
        root.setBackgroundColor(SettingsStyle.page)
        // Excludes the whole screen, descendants included, from autofill, and on API 29 and later
        // from content capture too.
        root.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 29) {
            root.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }

        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    label(title, 23, true),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                // The close button runs back(), so on inner pages it returns home and only on home
                // does it close the activity.
                addView(
                    control("×", action = ::back).apply {
                        textSize = 26f
                        setPadding(0, 0, 0, 0)
                        contentDescription = frLabel("Close backup and restore")
                    },
                    LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.WRAP_CONTENT),
                )
            },
        )
        root.addView(
            View(this).apply { setBackgroundColor(border) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1).coerceAtLeast(1)).apply {
                topMargin = dp(8)
            },
        )
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(16), 0, dp(16))
        }
        // Only the content area scrolls; the footer below it stays fixed with the page's main
        // actions.
        root.addView(
            ScrollView(this).apply {
                isFillViewport = true
                addView(content)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        footer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(12), 0, 0)
        }
        root.addView(footer)
        // Pages with no entry here, such as busy, picker, unlock and result pages, get no badge.
        val scope = when (currentPage) {
            "home", "transfer", "privacy" -> frLabel("MANUAL TRANSFER")
            "select" -> frLabel("CREATE BACKUP · 1 OF 3")
            "protect" -> frLabel("CREATE BACKUP · 2 OF 3")
            "review", "conflicts" -> frLabel("RESTORE · REVIEW FIRST")
            else -> null
        }
        scope?.let {
            content.addView(
                label(it, 12, true, blue).apply {
                    tag = "backup-scope"
                    setPadding(dp(12), dp(6), dp(12), dp(6))
                    background = SettingsStyle.surface(this@BackupActivity, Color.rgb(232, 240, 250))
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(12) },
            )
        }
        setContentView(root)
        SafeInsets.apply(root)
    }

    private fun label(
        value: String,
        size: Int = 14,
        bold: Boolean = false,
        color: Int = ink,
    ) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color)
        setPadding(0, dp(6), 0, dp(6))
        setLineSpacing(dp(2).toFloat(), 1f)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Only large bold labels, 20 sp and up, are marked as accessibility headings, which the
        // platform supports from API 28.
        if (bold && size >= 20 && Build.VERSION.SDK_INT >= 28) {
            isAccessibilityHeading = true
        }
    }

    private fun text(value: String, size: Int = 14, bold: Boolean = false) =
        content.addView(label(value, size, bold))

    private fun secondary(value: String) = content.addView(label(value, color = muted))

    /**
     * Every button is built here. It records the generation of the page it belongs to, and a click
     * runs the action only while that page is current, no job runs, no picker is open and the
     * activity is alive. A second tap that lands after the first tap changed the page therefore
     * does nothing.
     */
    private fun control(
        value: String,
        primary: Boolean = false,
        destructive: Boolean = false,
        action: () -> Unit,
    ): Button {
        // Destructive buttons use the danger colour. Primary buttons are filled with the accent;
        // the others are white with a border.
        val accent = if (destructive) SettingsStyle.danger else blue
        val controlGeneration = generation
        return Button(this).apply {
            text = value
            textSize = 16f
            isAllCaps = false
            minHeight = dp(48)
            minimumHeight = dp(48)
            minWidth = 0
            minimumWidth = 0
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(if (primary) Color.WHITE else accent)
            background = RippleDrawable(
                ColorStateList.valueOf(0x220044AA),
                shape(if (primary) accent else Color.WHITE, stroke = !primary),
                null,
            )
            stateListAnimator = null
            elevation = 0f
            setOnClickListener {
                if (
                    controlGeneration == generation &&
                    !busy &&
                    pickerRequest == null &&
                    !isFinishing &&
                    !isDestroyed
                ) {
                    action()
                }
            }
        }
    }

    /**
     * Full-width button added to the scroll area with a 12 dp gap above it.
     */
    private fun addButton(value: String, primary: Boolean = false, action: () -> Unit) =
        content.addView(
            control(value, primary, action = action),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(12) },
        )

    /**
     * Adds the primary action and a second button to the fixed footer; by default the second
     * button reads Cancel and calls back().
     */
    private fun bottom(
        value: String,
        action: () -> Unit,
        secondary: String = frLabel("Cancel"),
        secondAction: () -> Unit = ::back,
    ) {
        footer.addView(
            control(value, true, action = action),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
        footer.addView(
            control(secondary, action = secondAction),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(12) },
        )
    }

    /**
     * Boxed title and message in the scroll area; warning switches it to the warm background.
     */
    private fun note(title: String, message: String, warning: Boolean = false) = content.addView(
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = shape(if (warning) Color.rgb(255, 247, 233) else Color.rgb(232, 240, 250))
            addView(label(title, bold = true))
            addView(label(message, color = ink))
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(16)
            bottomMargin = dp(8)
        },
    )

    /**
     * Replaces any dialog already shown. When the confirm action is tapped it is checked again
     * against the generation and the same guards as buttons, so a dialog left over after a page
     * change cannot start work. Cancel only closes the dialog.
     */
    private fun confirm(
        title: String,
        message: String,
        actionName: String,
        destructive: Boolean = false,
        action: () -> Unit,
    ) {
        val confirmGeneration = generation
        dialog?.dismiss()
        dialog = ModernDialogs.custom(
            this,
            title,
            label(message),
            listOf(
                ModernDialogs.Action(frLabel("Cancel"), action = {}),
                ModernDialogs.Action(
                    actionName,
                    primary = true,
                    destructive = destructive,
                ) {
                    if (
                        confirmGeneration == generation &&
                        !busy &&
                        pickerRequest == null &&
                        !isFinishing &&
                        !isDestroyed
                    ) {
                        action()
                    }
                },
            ),
        )
    }

    /**
     * Variant for results that hold nothing to wipe: its discard callback does nothing.
     */
    private fun <T> work(title: String, error: String, action: () -> T, success: (T) -> Unit) =
        work(title, error, action, success) {}

    /**
     * Shows a progress page, runs action on the worker thread and posts the outcome back to the UI
     * thread. On success, the success callback renders the next page; on failure, a generic page
     * shows error. If the page changed or the activity is ending in the meantime, a successful
     * result goes to discard so its buffers can be wiped, and nothing is shown.
     */
    private fun <T> work(
        title: String,
        error: String,
        action: () -> T,
        success: (T) -> Unit,
        discard: (T) -> Unit,
    ) {
        // A second call while a job runs is dropped silently, so jobs never overlap.
        if (busy) return
        busy = true
        // base() moves the generation before it is recorded below, so the recorded value belongs
        // to the progress page itself.
        base(title, "busy")
        text(title, 20, true)
        secondary(frLabel("Please wait. Keep this screen open until the result is shown."))
        content.addView(ProgressBar(this))
        val operationGeneration = generation
        worker.execute {
            // Catches exceptions and out-of-memory errors, so a large backup that exhausts memory
            // ends on the failure page instead of escaping the worker thread; other errors are not
            // caught.
            val result = try {
                Result.success(action())
            } catch (exception: Exception) {
                Result.failure(exception)
            } catch (error: OutOfMemoryError) {
                Result.failure(error)
            }
            runOnUiThread {
                // A failed result has nothing to discard, so only a success value reaches discard
                // here.
                if (operationGeneration != generation || isFinishing || isDestroyed) {
                    result.getOrNull()?.let(discard)
                    return@runOnUiThread
                }
                busy = false
                // On failure, a restore in progress is released first. activeRestore is cleared
                // before clearArchive runs, so clearArchive now closes the preview as well.
                result.fold(success) {
                    if (activeRestore != null) {
                        activeRestore = null
                        clearArchive()
                    }
                    // The failure page offers a recovery check after any failed job, including
                    // failed exports and file reads.
                    base(frLabel("Needs attention"), "failure")
                    note(frLabel("Operation did not finish"), error, warning = true)
                    addButton(frLabel("Review recovery status")) { recovery() }
                    bottom(frLabel("Back to backup"), { home() }, frLabel("Close"), { finish() })
                }
            }
        }
    }

    /**
     * Display names for every category; the when must list each Category value, because it is used
     * as an expression over an enum without an else branch.
     */
    private fun categoryName(category: BackupRepository.Category) = frLabel(when (category) {
        BackupRepository.Category.SETTINGS -> "Settings and profiles"
        BackupRepository.Category.WORDS -> "Personal words"
        BackupRepository.Category.MACROS -> "Macros and usage counts"
        BackupRepository.Category.PHRASES -> "Quick phrases"
        BackupRepository.Category.NOTES -> "Notes"
        BackupRepository.Category.CLIPBOARD -> "Clipboard"
        BackupRepository.Category.REMINDERS -> "Reminders"
        BackupRepository.Category.PRACTICE -> "Practice records"
    })

    /**
     * Landing page. A message, if given, appears first in a review note, as after a cancelled
     * picker or a restart.
     */
    private fun home(message: String? = null) {
        base(frLabel("Backup & restore"), "home")
        message?.let {
            note(frLabel("Please review"), it)
        }
        note(
            frLabel("Manual, not automatic sync"),
            frLabel("Choose each file and destination. Google Drive is available only if Android’s file picker offers it."),
        )
        addButton(frLabel("Create backup"), primary = true) { loadSelection() }
        addButton(frLabel("Restore from file")) { openFile() }
        addButton(frLabel("Move to another device")) { transferGuide() }
        addButton(frLabel("Privacy and backup contents")) { privacy() }
        // Opens the settings screen at its legacy backup section, passed as the open_section
        // extra.
        addButton(frLabel("Preset tools and previous settings")) {
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra("open_section", "backup_legacy"),
            )
        }
        addButton(frLabel("Review recovery status")) { recovery() }
        secondary(
            frLabel("Backup and restore is included in this version. No purchase or subscription is required."),
        )
        footer.addView(
            control(frLabel("Close")) { finish() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
        )
    }

    /**
     * Starts an export: resets the selection to settings only with images off, then loads the
     * counts in the background before the category page appears.
     */
    private fun loadSelection() {
        selected = mutableSetOf(BackupRepository.Category.SETTINGS)
        includeImages = false
        work(
            frLabel("Checking saved data"),
            frLabel("Local data could not be read. No backup has been created."),
            { repository.inventory() },
        ) {
            inventory = it
            selectExport()
        }
    }

    /**
     * Adds a category switch labelled with its count: a count of 1 gives "1 saved item" and 3
     * gives "3 saved items". A flip changes selected only while the page is current and no job
     * runs.
     */
    private fun toggle(category: BackupRepository.Category, count: Int, enabled: Boolean = true) {
        val toggleGeneration = generation
        content.addView(
            SettingsSwitchRow(
                this,
                "${categoryName(category)}\n$count saved item" +
                    if (count == 1) "" else "s",
                selected.contains(category),
            ) { checked ->
                if (toggleGeneration == generation && !busy) {
                    if (checked) selected.add(category) else selected.remove(category)
                }
            }.apply {
                isEnabled = enabled
                tag = "backup-category:${category.name}"
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) },
        )
    }

    /**
     * The switch order is fixed here and does not depend on which categories hold data; a category
     * missing from the inventory shows 0.
     */
    private fun selectExport() {
        base(frLabel("Choose data"), "select")
        text(frLabel("Include in this backup"), 20, true)
        secondary(
            frLabel("Select only what you want to save. The file limit is 64 MiB, including up to 10,000 Notes within 8 MiB. Your device may need fewer categories or images to fit available memory."),
        )
        val counts = inventory?.counts ?: emptyMap()
        listOf(
            BackupRepository.Category.SETTINGS,
            BackupRepository.Category.WORDS,
            BackupRepository.Category.MACROS,
            BackupRepository.Category.PHRASES,
            BackupRepository.Category.NOTES,
            BackupRepository.Category.CLIPBOARD,
            BackupRepository.Category.REMINDERS,
            BackupRepository.Category.PRACTICE,
        ).forEach { category -> toggle(category, counts[category] ?: 0) }
        // The image choice is kept apart from selected and passed separately into the export
        // selection.
        val imageGeneration = generation
        content.addView(
            SettingsSwitchRow(
                this,
                "Include clipboard images (${inventory?.imageCount ?: 0})",
                includeImages,
            ) { checked ->
                if (imageGeneration == generation) {
                    includeImages = checked
                }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) },
        )
        note(
            frLabel("Clipboard retention stays unchanged"),
            frLabel("Pinned clips persist. Expired unpinned clips are skipped on restore; backing up does not extend their lifetime."),
        )
        secondary(
            frLabel("Account credentials, AI provider settings/consent and system permissions are excluded. Review notes and clips: secrets typed into them are not automatically removed."),
        )
        // An empty selection only shows a toast; at least one category is needed to reach the
        // password step.
        bottom(frLabel("Continue"), {
            if (selected.isEmpty()) {
                Toast.makeText(this, frLabel("Choose at least one category."), Toast.LENGTH_SHORT).show()
            } else {
                protect()
            }
        })
    }

    /**
     * Adds a label and a password input to content and registers the input in passwordFields. Text
     * is capped at 1024 characters and kept out of saved state, autofill and content capture, and
     * the keyboard is asked not to learn from it.
     */
    private fun password(labelText: String) = text(labelText, 14, true).let {
        EditText(this).apply {
            contentDescription = labelText
            hint = frLabel("Optional · 8 or more characters")
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_VARIATION_PASSWORD or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            textSize = 16f
            setHintTextColor(muted)
            transformationMethod = PasswordTransformationMethod.getInstance()
            filters = arrayOf(InputFilter.LengthFilter(1024))
            minHeight = dp(58)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            setTextColor(ink)
            background = shape(Color.WHITE, stroke = true)
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
            imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            isSaveEnabled = false
            if (Build.VERSION.SDK_INT >= 29) {
                importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
            }
            content.addView(this, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            passwordFields = passwordFields + this
        }
    }

    /**
     * Copies the field text straight into a new CharArray without making a String, so the caller
     * can zero it after use. An empty field gives an empty array.
     */
    private fun chars(field: EditText) = CharArray(field.length()).also {
        field.text.getChars(0, field.length(), it, 0)
    }

    /**
     * One switch shows or hides all the given fields together; it starts with them hidden.
     */
    private fun showPasswords(fields: List<EditText>) = content.addView(
        SettingsSwitchRow(this, frLabel("Show password"), checked = false) { visible ->
            fields.forEach {
                it.transformationMethod = if (visible) null else PasswordTransformationMethod.getInstance()
            }
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(12) },
    )

    /**
     * Second export step. Passwords are read only when the footer button is pressed, then checked
     * and zeroed on each branch.
     */
    private fun protect() {
        base(frLabel("Protect backup"), "protect", secureScreen = true)
        text(frLabel("Password is optional"), 21, true)
        secondary(
            frLabel("Choose a password to encrypt the backup. Leave both fields blank to create an unprotected file."),
        )
        val first = password(frLabel("Password (optional)"))
        val second = password(frLabel("Confirm password"))
        showPasswords(listOf(first, second))
        note(
            frLabel("Without a password"),
            frLabel("Anyone who can access the file can read its saved content. Store and share it carefully."),
            warning = true,
        )
        note(
            frLabel("If you choose a password"),
            frLabel("Keep it safe. Speed cannot recover a forgotten backup password."),
        )
        bottom(frLabel("Choose save location"), {
            val password = chars(first)
            val passwordConfirmation = chars(second)
            // Checks run in this order. Two empty fields pass as no password, and "abc" fails the
            // length check. "abcdefgh" with "abcdefgx" fails the match, and so does an empty first
            // field with a filled second one.
            when {
                password.isNotEmpty() && password.size < 8 -> {
                    first.error = frLabel("Use at least 8 characters, or leave blank.")
                    password.fill('\u0000')
                    passwordConfirmation.fill('\u0000')
                }
                !password.contentEquals(passwordConfirmation) -> {
                    second.error = frLabel("Passwords do not match.")
                    password.fill('\u0000')
                    passwordConfirmation.fill('\u0000')
                }
                else -> {
                    // The confirmation copy is no longer needed once both fields match. The
                    // password stays intact only when it goes on to prepareExport, which zeroes
                    // it.
                    passwordConfirmation.fill('\u0000')
                    if (password.isEmpty()) {
                        password.fill('\u0000')
                        // An unprotected file needs an extra confirmation. The password array is
                        // empty here, so prepareExport receives a fresh empty one.
                        confirm(
                            frLabel("Create unprotected backup?"),
                            frLabel("This file will not be encrypted. Anyone with access to it can read the selected notes, clips, reminders and settings."),
                            frLabel("Create unprotected"),
                        ) { prepareExport(CharArray(0)) }
                    } else {
                        prepareExport(password)
                    }
                }
            }
        }, frLabel("Back")) { selectExport() }
    }

    /**
     * Exports and encodes on the worker thread, then keeps the encoded bytes in pendingExport and
     * asks for a destination.
     */
    private fun prepareExport(password: CharArray) {
        pendingExportEncrypted = password.isNotEmpty()
        // A copy of the selection, so switch changes made later cannot alter the export that is
        // running.
        val selection = BackupRepository.Selection(selected.toSet(), includeImages)
        work(
            frLabel("Preparing backup"),
            frLabel("The backup could not be prepared. Existing data was not replaced. Check storage, category size and selection."),
            {
                var export: FullBackupArchive? = null
                // finally runs on success and on failure alike, so the password and the plain
                // archive entries are zeroed as soon as encoding ends; only the encoded bytes are
                // kept.
                try {
                    export = repository.export(selection)
                    FullBackupCodec.encode(export, password)
                } finally {
                    password.fill('\u0000')
                    export?.entries?.values?.forEach { it.fill(0) }
                }
            },
            { encodedBytes ->
                pendingExport?.fill(0)
                // Any older prepared backup is wiped before it is replaced.
                pendingExport = encodedBytes
                base(frLabel("Choose save location"), "picker")
                note(
                    frLabel(if (pendingExportEncrypted) "Encrypted backup ready" else "Unprotected backup ready"),
                    frLabel("Choose a file destination in Android. Drive appears only if it is available in your picker."),
                    warning = !pendingExportEncrypted,
                )
                // The picker opens automatically only while the activity is in the foreground;
                // otherwise a button waits for the user.
                if (resumed) {
                    saveLocation()
                } else {
                    addButton(frLabel("Choose save location")) { saveLocation() }
                }
            },
            discard = { it.fill(0) },
        )
    }

    /**
     * Does nothing when no bytes are prepared or a picker is already open. If no picker can be
     * opened, the prepared bytes are wiped and home reports that nothing was saved.
     */
    private fun saveLocation() {
        if (pendingExport == null || pickerRequest != null) return
        try {
            launchPicker(
                Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    type = "application/octet-stream"
                    addCategory(Intent.CATEGORY_OPENABLE)
                    // Suggests a name built from the current local date in its ISO year-month-day
                    // form, with the .spk extension.
                    putExtra(Intent.EXTRA_TITLE, "Speed-backup-${LocalDate.now()}.spk")
                },
                PICKER_EXPORT,
            )
        } catch (_: Exception) {
            pendingExport?.fill(0)
            pendingExport = null
            home(frLabel("No file picker could be opened. No backup was saved."))
        }
    }

    /**
     * Clears any earlier import before opening the picker; the picker page stays up behind it
     * until the result arrives.
     */
    private fun openFile() {
        if (pickerRequest != null || busy) return
        pendingImport?.fill(0)
        pendingImport = null
        clearArchive()
        base(frLabel("Choose backup file"), "picker")
        secondary(frLabel("Choose one file in Android. No data changes until you review and confirm restore."))
        try {
            launchPicker(
                Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = "*/*"
                    addCategory(Intent.CATEGORY_OPENABLE)
                },
                PICKER_IMPORT,
            )
        } catch (_: Exception) {
            home(frLabel("No file picker could be opened. Existing data was not changed."))
        }
    }

    /**
     * Takes the next code from the shared counter, records it with the operation and the current
     * generation, and starts the picker. check() throws IllegalStateException if another picker is
     * pending or the code falls outside 1001 until 65535. The first launch in a process gets 1001
     * and the counter is never lowered, so after 64534 launches every call fails and both callers
     * report that no picker could be opened.
     */
    private fun launchPicker(intent: Intent, operation: Int) {
        check(pickerRequest == null)
        val request = nextPickerCode.incrementAndGet()
        check(request in 1001 until 65535) {
            "Reopen the app before choosing another file"
        }
        pickerRequest = request
        pickerOperation = operation
        pickerGeneration = generation
        try {
            startActivityForResult(intent, request)
        } catch (exception: Exception) {
            // A failed launch leaves no pending request, so controls work again before the
            // exception reaches the caller.
            pickerRequest = null
            throw exception
        }
    }

    @Suppress("DEPRECATION")
    @Deprecated("Platform file picker avoids an additional runtime dependency")
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        // Ignores results when onCreate ended early or the activity is closing. The check below is
        // true, and returns, when no picker is pending, because let gives null and null != false.
        // With a picker pending, the result passes only with the same request code and an
        // unchanged generation.
        if (!this::repository.isInitialized || isFinishing) return
        // Ignore results that do not belong to the pending picker request of this screen.
        if (
            pickerRequest?.let { requestCode != it || pickerGeneration != generation } != false
        ) {
            return
        }
        // Read before pickerRequest is cleared, since clearing it enables the controls again.
        val expectedOperation = pickerOperation
        pickerRequest = null
        val uri = result?.data
        // A cancel or a missing URI wipes whichever buffer was waiting, export or import, and
        // returns home.
        if (resultCode != Activity.RESULT_OK || uri == null) {
            pendingExport?.fill(0)
            pendingExport = null
            pendingImport?.fill(0)
            pendingImport = null
            home(frLabel("File selection canceled. No backup was saved or restored."))
            return
        }
        if (expectedOperation == PICKER_EXPORT) {
            // pendingExport is set to null once taken, so the job holds the only reference and
            // wipes it in its finally block whether or not the write succeeds.
            val bytes = pendingExport ?: return home(frLabel("The prepared backup is no longer available. Create it again."))
            pendingExport = null
            val encrypted = pendingExportEncrypted
            work(
                frLabel("Saving backup"),
                frLabel("A completed backup could not be confirmed. The selected destination may contain an incomplete file; check it before retrying."),
                {
                    try {
                        // Mode "wt" truncates an existing destination before writing. A null
                        // stream from the resolver becomes an exception, so the failure page
                        // appears.
                        contentResolver.openOutputStream(uri, "wt")
                            ?.use { output -> output.write(bytes); output.flush() }
                            ?: throw IllegalStateException(frLabel("Destination unavailable"))
                    } finally {
                        bytes.fill(0)
                    }
                },
            ) {
                base(frLabel("Backup saved"), "saved")
                text(frLabel("File saved"), 24, true)
                note(
                    frLabel(if (encrypted) "Encrypted backup" else "Unprotected backup"),
                    frLabel(
                        if (encrypted) "Keep your password with your own secure records. It is required for restore."
                        else "This file can be read by anyone who has access to it.",
                    ),
                    warning = !encrypted,
                )
                note(
                    frLabel("Using a cloud provider?"),
                    frLabel("Check its upload has finished before removing local data or moving to another device."),
                )
                addButton(frLabel("How to restore on another device")) { transferGuide() }
                bottom(frLabel("Done"), { home() }, frLabel("Close"), { finish() })
            }
        } else {
            // readBytesBounded is capped at 67108864 bytes, which is 64 × 1024 × 1024, the 64 MiB
            // limit stated on the other pages.
            work(
                frLabel("Reading backup"),
                frLabel("The selected file could not be read or exceeds the supported size. Existing data was not changed."),
                {
                    (contentResolver.openInputStream(uri)
                        ?.use { it.readBytesBounded(67108864) }
                        ?: throw IllegalStateException(frLabel("File unavailable")))
                        .let { bytes ->
                            try {
                                // Pairs the bytes with whether FullBackupCodec reports them as
                                // encrypted, so discard can reach the bytes if the page changes
                                // meanwhile. If the check throws, the bytes are wiped before the
                                // error reaches the failure page.
                                bytes to FullBackupCodec.isEncrypted(bytes)
                            } catch (error: Throwable) {
                                bytes.fill(0)
                                throw error
                            }
                        }
                },
                { (bytes, encrypted) ->
                    pendingImport = bytes
                    importEncrypted = encrypted
                    // Encrypted files wait on the unlock page; other files go straight to
                    // validation with an empty password.
                    if (encrypted) unlock() else decodeImport(CharArray(0))
                },
                discard = { it.first.fill(0) },
            )
        }
    }

    /**
     * Password page for an encrypted import; the file bytes stay in pendingImport until the user
     * submits a non-empty password.
     */
    private fun unlock() {
        base(frLabel("Unlock backup"), "unlock", secureScreen = true)
        text(frLabel("Encrypted backup"), 20, true)
        secondary(frLabel("Enter the password chosen when this file was created."))
        val field = password(frLabel("Backup password")).apply { hint = frLabel("Backup password") }
        showPasswords(listOf(field))
        note(frLabel("Nothing has been imported yet"), frLabel("The complete file is validated before you can confirm restore."))
        bottom(frLabel("Unlock & review"), {
            val password = chars(field)
            if (password.isEmpty()) {
                field.error = frLabel("Enter the backup password.")
                password.fill('\u0000')
            } else {
                decodeImport(password)
            }
        }, frLabel("Choose another file")) {
            // Choosing another file wipes the waiting bytes before the picker opens again.
            pendingImport?.fill(0)
            pendingImport = null
            openFile()
        }
    }

    /**
     * Decodes and previews the file on the worker thread. It takes over pendingImport, so that
     * field is null while the job runs; if the field is already null, the password is wiped and
     * home asks for the file again.
     */
    private fun decodeImport(password: CharArray) {
        val encryptedFile = pendingImport ?: run {
            password.fill('\u0000')
            return home(frLabel("Choose the backup file again."))
        }
        pendingImport = null
        // A var captured by the job, so the file bytes can be wiped and released right after
        // decoding, before the preview is built.
        var sourceBytes: ByteArray? = encryptedFile
        work(
            frLabel("Validating backup"),
            frLabel("The file could not be unlocked or validated. Check the password, file version and contents. Existing data was not changed; choose the file again."),
            {
                var decoded: FullBackupArchive? = null
                try {
                    decoded = FullBackupCodec.decode(requireNotNull(sourceBytes), password)
                    // Release the file copy as soon as it has been decoded.
                    sourceBytes?.fill(0)
                    sourceBytes = null
                    decoded to repository.preview(decoded)
                } catch (error: Throwable) {
                    // On failure the decoded archive is wiped before the error is thrown again.
                    decoded?.entries?.values?.forEach { it.fill(0) }
                    throw error
                } finally {
                    // This covers a decode that throws before the early release, so the file bytes
                    // and the password are wiped whether decoding succeeds or fails.
                    password.fill('\u0000')
                    sourceBytes?.fill(0)
                    sourceBytes = null
                }
            },
            { (decoded, parsed) ->
                clearArchive()
                // Only the preview is kept. The decoded archive entries are zeroed here, the
                // review starts with every category in the backup selected, and images are
                // included in restores.
                decoded.entries.values.forEach { it.fill(0) }
                preview = parsed
                selected = parsed.categories.toMutableSet()
                includeImages = true
                reviewRestore()
            },
            discard = { (decoded, parsed) ->
                decoded.entries.values.forEach { it.fill(0) }
                parsed.close()
            },
        )
    }

    /**
     * Shows the backup's metadata, one switch per backup category in enum order, any preview
     * warnings and the merge explanation. Replace goes straight to confirmation, while merge goes
     * through the conflicts page first.
     */
    private fun reviewRestore() {
        val current = preview ?: return home(frLabel("Choose a backup to review first."))
        base(frLabel("Review restore"), "review")
        // createdAt is treated as epoch milliseconds and shown in the default locale's date-time
        // format.
        text(
            "Backup from ${DateFormat.getDateTimeInstance().format(Date(current.createdAt))}",
            18,
            true,
        )
        secondary("Source app: ${current.sourceVersion}")
        if (!importEncrypted) {
            note(
                frLabel("Unprotected backup"),
                frLabel("This file is not encrypted. Its checksum detects accidental damage, not a trusted sender."),
                warning = true,
            )
        }
        current.categories.sortedBy { it.ordinal }.forEach {
            toggle(it, current.counts[it] ?: 0)
        }
        current.warnings.forEach { note(frLabel("Please review"), it, warning = true) }
        note(
            frLabel("Merge with current data"),
            frLabel("Existing items are kept. Identical items are skipped. Notes with conflicts remain separate; existing phrase slots and active settings choices are preserved."),
        )
        if (current.categories.contains(BackupRepository.Category.REMINDERS)) {
            note(
                frLabel("Reminders need review"),
                frLabel("Restored reminders are paused. Review each schedule before enabling it; notification permissions are not copied."),
            )
        }
        addButton(frLabel("Replace selected categories instead…")) { confirmRestore(replace = true) }
        // Cancelling the restore closes the preview through clearArchive before returning home.
        bottom(frLabel("Review merge"), { reviewConflicts() }, frLabel("Cancel restore"), {
            clearArchive()
            home()
        })
    }

    /**
     * Needs a preview and at least one selected category; otherwise it returns, showing a toast
     * when the selection is empty. For each selected category it lists the backup count and the
     * number of matching or conflicting current items, with 0 when either is absent.
     */
    private fun reviewConflicts() {
        val current = preview ?: return
        if (selected.isEmpty()) return Toast.makeText(
            this,
            frLabel("Choose at least one category."),
            Toast.LENGTH_SHORT,
        ).show()
        base(frLabel("Review conflicts"), "conflicts")
        text(frLabel("Keep your current data"), 20, true)
        selected.sortedBy { it.ordinal }.forEach { category ->
            text("${categoryName(category)}: ${current.counts[category] ?: 0} in backup", 15, true)
            secondary("${current.conflicts[category] ?: 0} matching or conflicting current items")
        }
        note(
            frLabel("Merge rules"),
            frLabel("Existing items stay. Exact duplicates are skipped; differing notes get separate identities. Conflicting profiles are added separately. Existing quick-phrase slots stay occupied; duplicate macro triggers remain choices."),
        )
        secondary(frLabel("If you do not want a category imported, go back and deselect it. Limits are checked again immediately before restore."))
        bottom(frLabel("Confirm merge"), { confirmRestore(replace = false) }, frLabel("Back")) {
            reviewRestore()
        }
    }

    /**
     * Takes a snapshot of the selection and asks for confirmation, listing each category with its
     * backup count, for example "Notes: 12" on one line and "Reminders: 3" on the next. Replace
     * passes the same categories as the set to clear; merge passes an empty set.
     */
    private fun confirmRestore(replace: Boolean) {
        val current = preview ?: return
        if (selected.isEmpty()) return Toast.makeText(
            this,
            frLabel("Choose at least one category."),
            Toast.LENGTH_SHORT,
        ).show()
        val categories = selected.toSet()
        val summary = categories.sortedBy { it.ordinal }.joinToString("\n") {
            "${categoryName(it)}: ${current.counts[it] ?: 0}"
        }
        confirm(
            frLabel(if (replace) "Replace selected categories?" else "Merge selected data?"),
            frLabel(
                if (replace) {
                    "Current items in these categories will be removed and replaced. Other categories stay unchanged. Save a separate backup first.\n\n"
                } else {
                    "Add reviewed items while keeping current data.\n\n"
                },
            ) + summary + frLabel("\n\nRestored reminders stay paused for review."),
            frLabel(if (replace) "Replace selected data" else "Restore selected data"),
            destructive = replace,
        ) {
            // Marking the preview active keeps clearArchive, including the one in onDestroy, from
            // closing it while the job runs; the job closes it in its finally block.
            activeRestore = current
            work(
                frLabel("Restoring selected data"),
                frLabel("Restore could not finish. Some changes may have applied. Review recovery status before trying again."),
                {
                    try {
                        repository.restore(
                            current,
                            BackupRepository.Selection(categories, includeImages = true),
                            replace = if (replace) categories else emptySet(),
                        )
                    } finally {
                        current.close()
                    }
                },
            ) { result ->
                activeRestore = null
                // The restore is over, so the preview is released before the result page is built.
                clearArchive()
                base(
                    frLabel(if (result.successful) "Restore finished" else "Restore needs attention"),
                    "restore-result",
                )
                if (!result.successful) {
                    note(
                        frLabel("Restore was not completed"),
                        frLabel("Review the category results below. A clean rollback means the original data was recovered, not that the backup was restored."),
                        warning = true,
                    )
                }
                // Status names are shown in lower case with underscores turned into spaces, so a
                // constant A_B reads "a b".
                result.outcomes.forEach { (category, outcome) ->
                    text(categoryName(category), 16, true)
                    secondary(
                        "${outcome.status.name.lowercase(Locale.ROOT).replace('_', ' ')}: ${outcome.count} item(s). ${outcome.message}",
                    )
                }
                result.warnings.forEach { note(frLabel("Please review"), it, warning = true) }
                // The recovery button appears only when the result reports that recovery is
                // required.
                if (result.recoveryRequired) {
                    addButton(frLabel("Review recovery status")) { recovery() }
                }
                if (categories.contains(BackupRepository.Category.REMINDERS)) {
                    addButton(frLabel("Review restored reminders")) {
                        startActivity(Intent(this, RemindersActivity::class.java))
                    }
                }
                note(
                    frLabel("Before removing your old data"),
                    frLabel("Check the restored content. Keep the old device and backup until you have verified the transfer."),
                )
                bottom(frLabel("Done"), { home() }, frLabel("Close"), { finish() })
            }
        }
    }

    /**
     * Reads the journal status in the background and shows it; the same page opens automatically
     * at launch when a restore is pending.
     */
    private fun recovery() {
        work(
            frLabel("Checking recovery"),
            frLabel("Recovery status could not be read. Do not start another restore until local storage is available."),
            { repository.recoveryStatus() },
        ) { status ->
            showRecovery(status)
        }
    }

    /**
     * Lists the categories of a pending restore and offers recovery behind a confirmation. If
     * recovery still needs attention afterwards, a second, destructive confirmation can discard
     * the safety copy while keeping current data. Each step runs through work(), so each result
     * page replaces the page before it.
     */
    internal fun showRecovery(status: BackupRepository.RecoveryStatus) {
        base(frLabel("Recovery status"), "recovery")
        text(status.message)
        secondary(frLabel("Recovery only uses the local restore journal. It does not retrieve deleted backups or recover forgotten passwords."))
        if (status.pending) {
            status.categories.sortedBy { it.ordinal }.forEach { text(categoryName(it), 14, true) }
            addButton(frLabel("Recover interrupted restore")) {
                confirm(
                    frLabel("Recover interrupted restore?"),
                    frLabel("Revert changes recorded by the interrupted restore where they have not changed since. Newer changes are preserved for manual review."),
                    frLabel("Run recovery"),
                ) {
                    work(
                        frLabel("Recovering restore"),
                        frLabel("Recovery could not be confirmed. Keep the app data and backup file; retry only after checking storage."),
                        { repository.recover() },
                    ) { result ->
                        base(frLabel("Recovery result"), "recovery-result")
                        result.outcomes.forEach { (category, outcome) ->
                            text(categoryName(category), 16, true)
                            secondary(outcome.message)
                        }
                        result.warnings.forEach { note(frLabel("Please review"), it, warning = true) }
                        if (result.recoveryRequired) {
                            note(
                                frLabel("Recovery still needs attention"),
                                frLabel("Unresolved categories were left untouched. Keep the safety copy and original backup while reviewing your current records."),
                                warning = true,
                            )
                            // This option appears only when the recovery result still requires
                            // recovery.
                            addButton(frLabel("Keep current data and discard safety copy…")) {
                                confirm(
                                    frLabel("Discard local safety copy?"),
                                    frLabel("Current notes, clips, reminders and settings will stay as they are. This permanently removes the local recovery copy, so Speed cannot use it to undo the interrupted restore. Keep your original backup file. This does not delete that external backup."),
                                    frLabel("Discard safety copy"),
                                    destructive = true,
                                ) {
                                    work(
                                        frLabel("Removing safety copy"),
                                        frLabel("The local safety copy could not be confirmed removed. Current records were not replaced; check storage and review recovery again."),
                                        { repository.discardRecoveryKeepingCurrentData() },
                                    ) { discard ->
                                        base(
                                            frLabel(if (discard.successful) {
                                                "Current data kept"
                                            } else {
                                                "Recovery needs attention"
                                            }),
                                            "recovery-discarded",
                                        )
                                        note(
                                            frLabel("Current records were not replaced"),
                                            frLabel(if (discard.successful) {
                                                "The local safety copy has been removed. Check your current data before opening another backup."
                                            } else {
                                                "The safety copy still needs attention. Review the warnings before another restore."
                                            }),
                                            warning = !discard.successful,
                                        )
                                        discard.warnings.forEach {
                                            note(frLabel("Please review"), it, warning = true)
                                        }
                                        bottom(
                                            frLabel("Back to backup"),
                                            { home() },
                                            frLabel("Close"),
                                            { finish() },
                                        )
                                    }
                                }
                            }
                        }
                        // Footer of the recovery result page. Its second button defaults to
                        // Cancel, which goes through back() and returns home.
                        bottom(frLabel("Done"), { home() })
                    }
                }
            }
        }
        // Footer of the status page itself; the nested footers above belong to the pages that come
        // after it.
        bottom(frLabel("Back to backup"), { home() }, frLabel("Close"), { finish() })
    }

    /**
     * Fixed four-step guide; its main action opens the same picker as Restore from file.
     */
    private fun transferGuide() {
        base(frLabel("Move your data"), "transfer")
        listOf(
            frLabel("1. Create a backup") to frLabel("Choose the data to move. A password is optional; encryption is recommended for private content."),
            frLabel("2. Make the file available") to frLabel("Use a chosen cloud provider or copy the file to the other device. Confirm any provider upload has finished."),
            frLabel("3. Open Speed on the other device") to frLabel("Settings → Backup and restore → Restore from file."),
            frLabel("4. Review and restore") to frLabel("Enter the password only if the file is encrypted. Review categories and conflicts, then confirm. Review restored reminder schedules before enabling alerts."),
        ).forEach { (title, message) -> note(title, message) }
        note(
            frLabel("Keep your original data"),
            frLabel("Uninstalling Speed removes its local app data. Keep the old device and backup until the transfer is checked."),
            warning = true,
        )
        bottom(frLabel("Restore from file"), { openFile() }, frLabel("Back")) { home() }
    }

    /**
     * Fixed page listing what backups include and exclude, along with the size limits.
     */
    private fun privacy() {
        base(frLabel("Backup privacy"), "privacy")
        note(
            frLabel("Only selected saved data"),
            frLabel("Notes, retained clips, reminders and selected keyboard configuration. Clipboard images need a separate choice."),
        )
        note(
            frLabel("Account secrets are excluded"),
            frLabel("Stored account credentials, API keys, AI provider configuration/consent, system permissions, purchase flags, logs, active voice buffers and host-editor text are not exported."),
        )
        note(
            frLabel("Installation-local preferences"),
            frLabel("Emoji and symbol recent choices, emoji favorites, clipboard capacity, pinned unit-conversion pairs, translation history, Learn Speed progress and local permission/consent switches stay on this device and are not exported. Settings and profiles means the selected keyboard configuration categories."),
        )
        note(
            frLabel("Review your content"),
            frLabel("Secrets typed into a saved note or clip are not automatically removed. An unprotected file is readable to anyone who can access it."),
            warning = true,
        )
        note(
            frLabel("One file at a time"),
            frLabel("No automatic cloud sync, background backup, persistent folder access or separate Google Drive account connection."),
        )
        note(
            frLabel("Bounded transfers"),
            frLabel("The file limit is 64 MiB, with a Notes transfer limit of 10,000 notes within 8 MiB and other category limits checked before restore. The safety copy has a 32 MiB limit; restoring fewer categories may be needed. Large transfers can exceed device memory. If a transfer cannot finish, try fewer categories or omit clipboard images."),
        )
        bottom(frLabel("Back to backup"), { home() }, frLabel("Close"), { finish() })
    }

    companion object {
        /**
         * Operation tags stored in pickerOperation, kept separate from the request codes.
         */
        private const val PICKER_EXPORT = 801
        private const val PICKER_IMPORT = 802
        /**
         * Shared by every instance in the process, so the first code issued is 1001. onCreate may
         * raise it from saved state, and it is never lowered.
         */
        private val nextPickerCode = AtomicInteger(1000)
    }
}
