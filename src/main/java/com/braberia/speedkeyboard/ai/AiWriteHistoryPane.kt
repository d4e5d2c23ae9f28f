/*
 * Shows saved AI Write results and local chat threads as one LinearLayout whose children are all
 * rebuilt by render() each time state changes. The public calls (open, openConversation,
 * showThread, backToList, back, close) only set fields such as threadMessages, selected,
 * confirmation and index. render() then picks one screen in a fixed order: transcript, working
 * notice, saved result, clear confirmation, reload button, or the list. Every storage call goes
 * through work(), which sets pending, bumps epoch and applies its result on the main looper only
 * if epoch is unchanged. viewRevision makes clicks and posted reveals from an earlier render do
 * nothing.
 */
package com.braberia.speedkeyboard.ai

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.core.ai.AiChatMessage
import com.braberia.speedkeyboard.core.ai.AiChatRole
import com.braberia.speedkeyboard.preview.CustomerAccess
import java.util.UUID

/**
 * Host-supplied callbacks drive the pane: allowed gates every action, restore and openThread hand
 * results to the caller, returnToWrite leaves the pane, and revealTop and revealPrompt scroll to
 * content; the thread features appear only when threadDrafts, threadStore and openThread are all
 * given.
 */
class AiWriteHistoryPane(
    context: Context,
    private val store: AiChatHistoryStore,
    private val allowed: () -> Boolean,
    private val copy: ((String) -> Unit)?,
    private val canRestore: () -> Boolean,
    private val restore: (AiChatHistoryEntry) -> Boolean,
    private val returnToWrite: () -> Unit,
    private val revealTop: () -> Unit,
    private val threadDrafts: AndroidAiWriteThreadDraftStore? = null,
    private val threadStore: AiChatHistoryStore? = null,
    private val openThread: ((AiWriteThreadDrafts.Item, AiChatHistoryEntry?, Long) -> Unit)? = null,
    private val revealPrompt: ((TextView, () -> Boolean) -> Unit)? = null
) : LinearLayout(context) {
    /**
     * Handler used to bring work() results back to the main looper before any field or view is
     * touched.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set by open and openConversation and cleared by close; together with allowed() it forms
     * valid().
     */
    private var opened = false
    /**
     * True while a work() job is outstanding: it blocks new jobs and button clicks, and render
     * shows only the working label.
     */
    private var pending = false
    /**
     * Each job captures the epoch value it starts with; close, openConversation and back during
     * pending bump it, so a late result from that job is thrown away.
     */
    private var epoch = 0L
    /**
     * Incremented by every render; buttons and posted reveals capture it and act only if no newer
     * render has happened.
     */
    private var viewRevision = 0L
    /**
     * Null means the history has not loaded or is unavailable, which reduces the list screen to a
     * reload button.
     */
    private var index: AiChatHistoryIndex? = null
    private var drafts: List<AiWriteThreadDrafts.Item>? = null
    /**
     * Kept only when the thread index is both available and enabled; the new-chat button and the
     * thread rows depend on it.
     */
    private var threadIndex: AiChatHistoryIndex? = null
    /**
     * A fully read saved result; while non-null, render shows its transcript and actions instead
     * of the list.
     */
    private var selected: AiChatHistoryEntry? = null
    private var confirmation = false
    /**
     * When non-null, render shows this transcript and nothing else, ahead of pending, selected and
     * confirmation.
     */
    private var threadMessages: List<AiChatMessage>? = null
    private var threadNotice = ""
    private var threadControls: ((LinearLayout) -> Unit)? = null
    /**
     * Number of history rows listed; starts at 20, grows by 20 per "Show more" and is reset to 20
     * by open.
     */
    private var shownCount = 20
    /**
     * Status text shown above the saved result or the list; cleared before most actions so an old
     * error does not linger.
     */
    private var message = ""

    /**
     * The pane starts hidden; it does not save instance state and is excluded, with all
     * descendants, from autofill and, on API 29 and up, from content capture.
     */
    init {
        tag = "write-history-pane"
        orientation = VERTICAL
        visibility = GONE
        setPaddingRelative(dp(6), dp(4), dp(6), dp(8))
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= 29) {
            importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. 6 dp at density 2.75 gives 16.5, which becomes 16.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Passes the English and French strings to CustomerAccess.text with this context.
     */
    private fun words(en: String, fr: String) = CustomerAccess.text(context, en, fr)

    /**
     * Does nothing when allowed() is false; otherwise it drops any shown thread and selection,
     * resets index and paging, and reloads all three stores through load().
     */
    fun open() {
        if (!allowed()) return
        threadMessages = null
        threadNotice = ""
        threadControls = null
        opened = true
        shownCount = 20
        selected = null
        confirmation = false
        index = null
        visibility = View.VISIBLE
        load()
    }

    /**
     * Unlike open, it neither loads nor renders: it only bumps epoch so any in-flight job is
     * dropped, and leaves the caller to fill the pane with showThread; it returns false when not
     * allowed.
     */
    fun openConversation(): Boolean {
        if (!allowed()) return false
        epoch += 1
        opened = true
        pending = false
        selected = null
        confirmation = false
        index = null
        visibility = View.VISIBLE
        return true
    }

    /**
     * Bumping epoch here stops a pending job from writing into the closed pane; clearing every
     * cached index means the next open reads from storage again.
     */
    fun close() {
        epoch += 1
        opened = false
        pending = false
        selected = null
        confirmation = false
        index = null
        message = ""
        threadMessages = null
        threadNotice = ""
        threadControls = null
        drafts = null
        threadIndex = null
        visibility = View.GONE
        removeAllViews()
    }

    /**
     * Back steps are taken in order: cancel a pending job, leave the clear confirmation, leave a
     * selected result, then return to writing; a shown thread is not cleared here, and it returns
     * true whenever the pane is open.
     */
    fun back(): Boolean {
        if (!opened) return false
        if (pending) {
            epoch += 1
            pending = false
            selected = null
            confirmation = false
            // With no loaded index there is no list to fall back to, so a cancelled load leaves
            // the pane entirely.
            if (index == null) returnToWrite() else render()
            return true
        }
        if (confirmation) {
            confirmation = false
            render()
            return true
        }
        if (selected != null) {
            selected = null
            render()
            return true
        }
        returnToWrite()
        return true
    }

    private fun valid() = opened && allowed()

    // Runs the job off the main thread; results are dropped if the pane changed meanwhile.
    private fun <T> work(job: () -> T, finish: (T?) -> Unit) {
        // A second tap while a job runs is ignored rather than queued; render runs before execute
        // so the working label shows at once.
        if (!valid() || pending) return
        pending = true
        epoch += 1
        val token = epoch
        render()
        AiWriteHistoryIo.execute {
            // A thrown exception becomes null, so finish cannot tell a failure from a job that
            // returned null.
            val value = runCatching(job).getOrNull()
            main.post {
                // Drops the result if close, back or another job has bumped epoch since this job
                // started, or if the pane is no longer valid.
                if (token != epoch || !valid()) return@post
                pending = false
                finish(value)
                render()
            }
        }
    }

    /**
     * Replaces whatever screen is shown with a transcript; reveal defaults to false here although
     * render defaults to true, so the pane does not jump to the top unless asked.
     */
    fun showThread(
        messages: List<AiChatMessage>,
        notice: String,
        controls: ((LinearLayout) -> Unit)? = null,
        reveal: Boolean = false,
        revealNewest: Boolean = false
    ) {
        if (!valid()) return
        threadMessages = messages
        threadNotice = notice
        threadControls = controls
        render(reveal, revealNewest)
    }

    /**
     * Leaves the transcript and the selected result and reloads every store, so the list reflects
     * changes made inside the thread.
     */
    fun backToList() {
        threadMessages = null
        threadNotice = ""
        threadControls = null
        selected = null
        message = ""
        load()
    }

    /**
     * All three stores are read in one job; if the job fails, snapshot is null, so index, drafts
     * and threadIndex all become null and the unavailable message shows.
     */
    private fun load() {
        work({
            Triple(store.load(), threadDrafts?.load(), threadStore?.load())
        }) { snapshot ->
            index = snapshot?.first?.takeIf { it.available }
            drafts = snapshot?.second
            threadIndex = snapshot?.third?.takeIf { it.available && it.enabled }
            message = if (index == null) words("History is unavailable. Try reopening it.", "Historique indisponible. Réessayez de l’ouvrir.") else ""
        }
    }

    /**
     * Headings are bold at 16sp and, on API 28 and up, marked as accessibility headings; other
     * labels use 13sp.
     */
    private fun label(value: String?, heading: Boolean = false) = TextView(context).apply {
        text = value
        textSize = if (heading) 16f else 13f
        setTextColor(Color.rgb(33, 58, 89))
        setPaddingRelative(dp(8), dp(5), dp(8), dp(5))
        if (heading) {
            setTypeface(typeface, Typeface.BOLD)
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }
    }

    /**
     * Child 0 is the speaker heading and child 1 the message text; turn() depends on that order.
     */
    private fun transcriptBubble(user: Boolean, value: String) = LinearLayout(context).apply {
        orientation = VERTICAL
        tag = if (user) "write-transcript-user" else "write-transcript-assistant"
        background = GradientDrawable().apply {
            setColor(if (user) Color.rgb(232, 241, 255) else Color.WHITE)
            cornerRadius = dp(14).toFloat()
            setStroke(dp(1), Color.rgb(216, 229, 246))
        }
        setPaddingRelative(dp(5), dp(3), dp(5), dp(5))
        addView(label(if (user) words("You", "Vous") else "AI", true))
        addView(label(value).apply {
            setTextColor(Color.rgb(23, 42, 66))
            textSize = 14f
            setLineSpacing(dp(2).toFloat(), 1f)
        })
    }

    /**
     * User bubbles are inset 18dp from the start edge and assistant bubbles from the end; the
     * message TextView is returned so a caller can scroll to it.
     */
    private fun turn(user: Boolean, value: String): TextView {
        val bubble = transcriptBubble(user, value)
        addView(
            bubble,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(8)
                if (user) marginStart = dp(18) else marginEnd = dp(18)
            }
        )
        return bubble.getChildAt(1) as TextView
    }

    /**
     * The new-chat button gets its pill inset 6dp top and bottom plus larger padding; every other
     * button uses the plain pill.
     */
    private fun button(textValue: String, purpose: String, click: () -> Unit) = Button(context).apply {
        text = textValue
        tag = purpose
        isAllCaps = false
        minimumWidth = dp(48)
        minWidth = dp(48)
        minimumHeight = dp(48)
        minHeight = dp(48)
        setPaddingRelative(dp(8), 0, dp(8), 0)
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Color.rgb(0, 68, 170))
        val pill = RippleDrawable(
            ColorStateList.valueOf(Color.argb(30, 0, 68, 170)),
            GradientDrawable().apply {
                setColor(Color.rgb(239, 245, 254))
                cornerRadius = dp(10).toFloat()
            },
            null
        )
        background = if (purpose == "write-history-new-thread") {
            InsetDrawable(pill, 0, dp(6), 0, dp(6))
        } else {
            pill
        }
        if (purpose == "write-history-new-thread") {
            setPaddingRelative(dp(12), dp(8), dp(12), dp(8))
        }
        elevation = 0f
        stateListAnimator = null
        // The click runs only if the pane is still valid, no job is pending and no render has
        // replaced the view this button belongs to.
        val version = viewRevision
        setOnClickListener { if (valid() && !pending && version == viewRevision) click() }
    }

    /**
     * The new-chat button wraps its text at the start edge; all other buttons span the full width.
     */
    private fun add(button: Button) {
        addView(
            button,
            LayoutParams(
                if (button.tag == "write-history-new-thread") {
                    LayoutParams.WRAP_CONTENT
                } else {
                    LayoutParams.MATCH_PARENT
                },
                LayoutParams.WRAP_CONTENT
            ).apply {
                if (button.tag == "write-history-new-thread") {
                    gravity = Gravity.START
                }
            }
        )
    }

    private fun render(reveal: Boolean = true, revealNewest: Boolean = false) {
        // The revision is bumped before any view is built so the new buttons capture the new value
        // and the old ones stop responding.
        viewRevision += 1
        val revision = viewRevision
        removeAllViews()
        // The reveal is posted so it runs after layout, and it is skipped if the pane became
        // invalid or was rendered again.
        if (reveal) post { if (valid() && revision == viewRevision) revealTop() }
        // When not valid, the pane is left empty.
        if (!valid()) return
        val conversation = threadMessages
        addView(
            label(
                if (conversation != null) {
                    words("AI Write chat", "Discussion de rédaction IA")
                } else {
                    words("AI Write History", "Historique de rédaction IA")
                },
                true
            )
        )
        // newestPrompt ends on the last user message, e.g. for [user, assistant, user] it is the
        // third bubble.
        conversation?.let { messages ->
            var newestPrompt: TextView? = null
            messages.forEach { entry ->
                val user = entry.role == AiChatRole.USER
                val bubble = turn(user, entry.text)
                if (user) newestPrompt = bubble
            }
            // revealPrompt gets a check that turns false once the pane re-renders or becomes
            // invalid.
            if (revealNewest) newestPrompt?.let { prompt ->
                revealPrompt?.invoke(prompt) { valid() && revision == viewRevision }
            }
            if (threadNotice.isNotEmpty()) {
                addView(label(threadNotice).apply {
                    accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                })
            }
            // The caller's controls are added to this pane below the transcript and notice.
            threadControls?.invoke(this)
            return
        }
        if (pending) {
            addView(label(words("Working…", "Veuillez patienter…")))
            return
        }
        if (message.isNotEmpty()) addView(label(message))
        selected?.let { saved ->
            saved.messages.forEach { message ->
                turn(message.role == AiChatRole.USER, message.text)
            }
            if (copy != null) {
                add(button(words("Copy result", "Copier le résultat"), "write-history-copy") {
                    // Copies the text of the saved entry's second message, and only while this
                    // entry is still the one selected.
                    if (selected == saved) copy(saved.messages[1].text)
                })
            }
            // The option appears only when all thread parts are given and both the thread index
            // and the drafts loaded.
            if (
                threadDrafts != null && threadStore != null && openThread != null &&
                threadIndex != null && drafts != null
            ) {
                add(
                    button(
                        words(
                            "Continue in a new chat",
                            "Continuer dans une nouvelle discussion"
                        ),
                        "write-history-continue-legacy"
                    ) {
                        // Stops if another result was opened or the thread index went away since
                        // this button was built.
                        if (selected != saved) return@button
                        val target = threadIndex ?: return@button
                        val generation = target.generation
                        val now = System.currentTimeMillis().coerceAtLeast(0L)
                        // The new draft gets a random id and an empty prompt; the thread entry
                        // reuses that id with the saved entry's provider, model and messages.
                        val item = AiWriteThreadDrafts.Item(
                            UUID.randomUUID().toString(),
                            "",
                            now
                        )
                        val entry = AiChatHistoryEntry(
                            item.id,
                            3,
                            saved.provider,
                            saved.model,
                            now,
                            saved.messages,
                            generation
                        )
                        // The draft is saved first; if it fails, && skips the thread save, and if
                        // the thread save fails the draft is deleted again so no draft is left
                        // without its thread.
                        work({
                            threadDrafts.save(item) &&
                                if (threadStore.save(entry, generation)) {
                                    true
                                } else {
                                    threadDrafts.delete(item.id)
                                    false
                                }
                        }) { success ->
                            if (success == true) {
                                openThread(item, entry, generation)
                            } else {
                                message = words(
                                    "Could not start a separate chat. The original is unchanged.",
                                    "Nouvelle discussion indisponible. L’original reste inchangé."
                                )
                            }
                        }
                    }
                )
            }
            // Restoring is offered only while canRestore() holds, and it is checked again at click
            // time.
            if (canRestore()) {
                add(
                    button(
                        words(
                            "Review and edit result",
                            "Vérifier et modifier le résultat"
                        ),
                        "write-history-restore"
                    ) {
                        if (selected == saved && canRestore()) restore(saved)
                    }
                )
            } else addView(
                label(
                    words(
                        "Your current result stays open. You can copy this saved result without replacing it.",
                        "Votre résultat actuel reste ouvert. Vous pouvez copier ce résultat enregistré sans le remplacer."
                    )
                )
            )
            // Returns to the list from the cached index without reading storage again.
            add(button(words("Back to history", "Retour à l’historique"), "write-history-list") {
                selected = null
                message = ""
                render()
            })
            return
        }
        if (confirmation) {
            addView(
                label(
                    words(
                        "Delete all saved AI Write history from this device? Your drafts and Chat history are unchanged.",
                        "Effacer de cet appareil tout l’historique de rédaction IA ? Vos brouillons et discussions restent intacts."
                    )
                )
            )
            add(button(words("Cancel", "Annuler"), "write-history-clear-cancel") {
                confirmation = false
                render()
            })
            // Clears both stores and then reloads them, so the list shows what really remains even
            // after a partial failure.
            add(button(words("Clear all history", "Effacer tout l’historique"), "write-history-clear-confirm") {
                confirmation = false
                work({
                    val oldCleared = store.clear()
                    // With no threadStore, null != false is true, so a missing thread store counts
                    // as cleared.
                    val threadCleared = threadStore?.clear() != false
                    Triple(oldCleared && threadCleared, store.load(), threadStore?.load())
                }) { snapshot ->
                    index = snapshot?.second?.takeIf { it.available }
                    threadIndex = snapshot?.third?.takeIf { it.available && it.enabled }
                    message = if (snapshot == null || !snapshot.first) {
                        words("Deletion could not be confirmed.", "Suppression non confirmée.")
                    } else ""
                }
            })
            return
        }
        // Without a loaded index, only a reload button is offered.
        val current = index ?: run {
            add(button(words("Reload history", "Recharger l’historique"), "write-history-reload") {
                message = ""
                load()
            })
            return
        }
        // Thread rows are shown only when all three thread parts were given to the constructor.
        if (threadDrafts != null && threadStore != null && openThread != null) {
            val target = threadIndex
            val itemRows = drafts
            if (itemRows != null && target != null) {
                add(button(words("New chat", "Nouvelle discussion"), "write-history-new-thread") {
                    val item = AiWriteThreadDrafts.Item(
                        UUID.randomUUID().toString(),
                        "",
                        System.currentTimeMillis().coerceAtLeast(0L)
                    )
                    work({ if (threadDrafts.save(item)) item else null }) { created ->
                        if (created != null) {
                            openThread(created, null, target.generation)
                        } else {
                            message = words(
                                "Could not create a chat. Delete an unused chat draft or retry.",
                                "Discussion indisponible. Supprimez un brouillon inutilisé ou réessayez."
                            )
                        }
                    }
                })
            } else {
                addView(
                    label(
                        words(
                            "Local chat drafts could not be opened.",
                            "Impossible d’ouvrir les brouillons locaux."
                        )
                    )
                )
            }
            (if (target == null) {
                emptyList<AiWriteThreadDrafts.Item>()
            } else {
                (itemRows ?: emptyList()).sortedByDescending { it.updated }
            }).forEach { row ->
                val current = target ?: return@forEach
                // A null summary means this draft has no saved thread entry yet.
                val summary = current.entries.firstOrNull { it.id == row.id }
                // Falls back to the draft prompt with whitespace collapsed, trimmed and cut to 80
                // characters, e.g. "  Hello\n\n world " becomes "Hello world"; a blank result
                // becomes the untitled label.
                val title = summary?.title
                    ?: row.prompt
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .take(80)
                        .ifBlank {
                            words("Untitled chat", "Discussion sans titre")
                        }
                add(button(title, "write-history-open-thread") {
                    // A draft without a summary opens with no saved thread and skips the read; a
                    // summary whose read returns null shows an error instead.
                    work({
                        if (summary == null) null else threadStore.read(row.id)
                    }) { saved ->
                        if (summary == null || saved != null) {
                            openThread(row, saved, current.generation)
                        } else {
                            message = words(
                                "This chat could not be opened.",
                                "Impossible d’ouvrir cette discussion."
                            )
                        }
                    }
                })
                // Only drafts that have no saved thread entry can be deleted here.
                if (summary == null) {
                    add(
                        button(
                            words("Delete draft", "Supprimer le brouillon"),
                            "write-history-delete-thread-draft"
                        ) {
                            // Deletes and then reloads the drafts; if the job fails, drafts
                            // becomes null and the next render shows the drafts error label.
                            work({
                                threadDrafts.delete(row.id) to threadDrafts.load()
                            }) { snapshot ->
                                drafts = snapshot?.second
                                if (snapshot == null || !snapshot.first) {
                                    message = words(
                                        "Deletion could not be confirmed.",
                                        "Suppression non confirmée."
                                    )
                                }
                            }
                        }
                    )
                }
            }
        }
        val entries = current.entries
        if (entries.isEmpty() && current.entries.isEmpty()) addView(label(words("Completed AI Write results will appear here. Saved on this device only.", "Les résultats terminés de rédaction IA apparaîtront ici, sur cet appareil uniquement.")))
        // Only the first shownCount entries are listed; each row has Open and Delete buttons of
        // equal width.
        entries.take(shownCount).forEach { entry ->
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                setPaddingRelative(0, dp(4), 0, dp(4))
                addView(label(entry.title).apply {
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                })
                addView(LinearLayout(context).apply {
                    addView(button(words("Open", "Ouvrir"), "write-history-open-record") {
                        message = ""
                        // The full entry is read only when opened; a null result keeps the list
                        // and says it is gone.
                        work({ AiWriteHistory.read(store, entry.id) }) { opened ->
                            selected = opened
                            if (opened == null) message = words("This result is no longer available.", "Ce résultat n’est plus disponible.")
                        }
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                    addView(button(words("Delete", "Supprimer"), "write-history-delete-record") {
                        message = ""
                        // If the reload is unavailable, index becomes null and the pane falls back
                        // to the reload button.
                        work({
                            store.delete(entry.id) to store.load()
                        }) { snapshot ->
                            index = snapshot?.second?.takeIf { it.available }
                            if (snapshot == null || !snapshot.first) message = words("Deletion could not be confirmed.", "Suppression non confirmée.")
                        }
                    }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
                })
            })
        }
        // Passes false so growing the list does not scroll back to the top.
        if (shownCount < entries.size) add(button(words("Show more", "Afficher davantage"), "write-history-more") { shownCount += 20; render(false) })
        // Shown when either the results or the saved threads have entries; it only asks for
        // confirmation.
        if (entries.isNotEmpty() || (threadIndex?.entries ?: emptyList()).isNotEmpty()) {
            add(button(words("Clear history", "Effacer l’historique"), "write-history-clear") {
                confirmation = true
                render()
            })
        }
    }
}
