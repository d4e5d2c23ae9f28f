package com.braberia.speedkeyboard.training

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.KeyboardSurface
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.TextTools
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.core.config.PracticeRecord
import com.braberia.speedkeyboard.core.training.DropInput
import com.braberia.speedkeyboard.core.training.PracticeFeedback
import com.braberia.speedkeyboard.core.training.TrainingMode
import com.braberia.speedkeyboard.core.training.TrainingSafeDeleteHost
import com.braberia.speedkeyboard.core.training.TrainingScore
import com.braberia.speedkeyboard.core.training.TrainingSession
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService

class TrainingActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private var mode = TrainingMode.LETTER_DROP
    private var level = 1
    private var untimed = false
    private var assistedRun = false
    private var targetedTarget: String? = null
    private var session: TrainingSession? = null
    private var cursor = 0
    private var paused = false
    private var feedback: TextView? = null
    private var shift = false
    private var caps = false
    private val saveRevisions = LinkedHashMap<Pair<String, String>, Long>()
    private val savedCache = LinkedHashMap<Pair<String, String>, Pair<PracticeRunStore.Key, PracticeRunStore.SavedRun>?>()
    private var completed = 0
    private var display: DropCanvas? = null
    private var done = false
    private var dropError = false
    private var dropMessageUntil = 0L
    private var dropStart = 0L
    private var lastRecord: PracticeRecord? = null
    private var leaving = false
    private var missed = 0
    private var runGeneration = 0L
    private var runKey: PracticeRunStore.Key? = null
    private var safeDelete: TrainingSafeDeleteHost? = null
    private var sumCharacters = 0
    private var sumCorrected = 0
    private var sumErrors = 0
    private var surface: KeyboardSurface? = null
    private val worker: ExecutorService = practiceWorker
    private var settings = AppSettings()
    private var player = "Local player"
    private val weakCharacters = LinkedHashMap<String, Int>()
    private var unlockedAtRunStart = 1
    private var dropMessage = ""

    private fun action(action: Action, exactCase: Boolean) {
        if (paused || done || leaving) return
        val s = session ?: return
        val now = SystemClock.elapsedRealtime()
        // Any key cancels a pending safe delete.
        safeDelete?.cancel()
        when (action) {
            is Action.Text -> actionInsert(exactCase, s, now, action.value)

            is Action.Control -> when (action.command) {
                Command.SPACE -> actionInsert(exactCase, s, now, " ")
                Command.NEWLINE, Command.ENTER -> actionInsert(exactCase, s, now, "\n")
                Command.TAB -> actionInsert(exactCase, s, now, "\t")
                Command.DELETE_ALL -> {
                    actionReplace(s, now, "")
                    cursor = 0
                }

                Command.BACKSPACE -> {
                    val previous = TextTools.previousGrapheme(s.text, cursor)
                    actionReplace(s, now, s.text.removeRange(previous, cursor))
                    cursor = previous
                }

                Command.DELETE_FORWARD -> {
                    val next = TextTools.nextGrapheme(s.text, cursor)
                    actionReplace(s, now, s.text.removeRange(cursor, next))
                }

                Command.DELETE_PREVIOUS_WORD -> {
                    val before = s.text.substring(0, cursor)
                    val start = TextTools.previousWord(before, Locale.getDefault())
                    actionReplace(s, now, s.text.removeRange(start, cursor))
                    cursor = start
                }

                Command.DELETE_NEXT_WORD -> {
                    val after = s.text.substring(cursor)
                    val delete = PracticeFeedback.nextWordLength(after, Locale.getDefault())
                    // Clamped so a reported word length past the end cannot overrun the text.
                    val end = (cursor + delete).coerceAtMost(s.text.length)
                    actionReplace(s, now, s.text.removeRange(cursor, end))
                }

                Command.LEFT -> cursor = TextTools.previousGrapheme(s.text, cursor)
                Command.RIGHT -> cursor = TextTools.nextGrapheme(s.text, cursor)
                Command.DOCUMENT_START -> cursor = 0
                Command.DOCUMENT_END -> cursor = s.text.length
                Command.NUMERIC -> surface?.let { it.numeric = !it.numeric }
                // The first press sets Shift, a second sets CAPS, and a press while in CAPS goes
                // back to Shift.
                Command.SHIFT -> if (shift) {
                    caps = true; shift = false
                } else {
                    shift = true; caps = false
                }

                Command.LOWERCASE -> {
                    shift = false; caps = false
                }

                Command.COMPOSE -> {
                    // Only the last two characters before the cursor are offered to compose. If
                    // none combine, the text is left unchanged.
                    val before = s.text.substring(0, cursor).takeLast(2)
                    TextTools.compose(before)?.let { combined ->
                        val start = cursor - before.length
                        actionReplace(s, now, s.text.removeRange(start, cursor))
                        cursor = start
                        actionInsert(exactCase, s, now, combined)
                    }
                }

                Command.MENU, Command.HIDE_KEYBOARD -> {
                    // Returns before the case label and completion checks.
                    practiceMenu(); return
                }

                else -> Toast.makeText(this, "This command does not change practice text", Toast.LENGTH_SHORT).show()
            }
            Action.None -> Unit
        }
        surface?.setUppercaseLegends(shift || caps)
        surface?.setCaseLabel(when {
            caps -> "CAPS"
            shift -> "Shift"
            else -> ""
        })
        // Drop modes move to the next target as soon as the text matches exactly. Time trial ends
        // the run instead.
        if (mode in setOf(TrainingMode.LETTER_DROP, TrainingMode.WORD_DROP) && s.text == s.target) advanceDrop(true)
        else if (mode == TrainingMode.TIME_TRIAL && s.text == s.target) finishRun() else updateStatus(now)
    }

    private fun actionReplace(s: TrainingSession, now: Long, text: String) {
        val before = s.errors()
        s.replace(text, now)
        // Keeps the cursor within the new text when it became shorter.
        cursor = cursor.coerceIn(0, text.length)
        // The warning is cleared only when the change lowered the error count, so a wrong edit
        // keeps it showing.
        if (s.errors() < before) {
            dropMessage = ""
            dropMessageUntil = 0L
            dropError = false
        }
    }

    private fun actionInsert(exactCase: Boolean, s: TrainingSession, now: Long, raw: String) {
        // Case is forced only when shift or caps is on and the action is not exact-case, using
        // French or English casing rules.
        val typed = if (exactCase || (!shift && !caps)) raw
        else raw.uppercase(Locale.forLanguageTag(if (french()) "fr" else "en"))
        if (isDrop()) {
            // In drop modes DropInput decides the whole new text, and the cursor is kept at its
            // end.
            val result = DropInput.apply(s.target, s.text, typed)
            if (!result.accepted) {
                s.rejectedAttempt(now)
                // Once 100 distinct characters are tracked, no more counts are recorded, even for
                // characters already listed.
                if (result.next.isNotBlank() && weakCharacters.size < 100) {
                    weakCharacters[result.next] = (weakCharacters[result.next] ?: 0) + 1
                }
                dropFeedback(
                    if (mode == TrainingMode.WORD_DROP && typed.codePointCount(0, typed.length) > 1) "Wrong word. Match the target." else "Wrong letter. Next: ${result.next}",
                    true,
                    now,
                )
            } else {
                dropMessage = ""
                dropMessageUntil = 0L
                dropError = false
            }
            actionReplace(s, now, result.text)
            cursor = result.text.length
            if (typed.any { it.isLetter() }) shift = false
            return
        }
        // A mismatch is when the typed text does not continue the target at the cursor, or when
        // the cursor is already past the target.
        if ((cursor < s.target.length && !s.target.startsWith(typed, cursor)) ||
            cursor >= s.target.length
        ) {
            // First target character that the typed text fails to match, or "" past the end
            val differing = run {
                var offset = 0
                // Walks matching code points. For example, with target "cat", cursor 1 and typed
                // "ab", "a" matches, and "t" is reported.
                while (offset < typed.length && cursor + offset < s.target.length && typed.codePointAt(
                        offset
                    ) == s.target.codePointAt(cursor + offset)
                ) offset += Character.charCount(typed.codePointAt(offset))
                if (cursor + offset < s.target.length) String(
                    Character.toChars(
                        s.target.codePointAt(
                            cursor + offset
                        )
                    )
                ) else ""
            }
            if (differing.isNotBlank() && weakCharacters.size < 100) weakCharacters[differing] =
                (weakCharacters[differing] ?: 0) + 1
            val shown =
                when (differing) {
                    " " -> "Space"
                    "" -> "no extra characters"
                    "\n" -> "Enter"
                    "\t" -> "Tab"
                    else -> differing
                }
            if (cursor >= s.target.length) {
                dropFeedback("The sentence is complete. Delete the extra text.", true, now)
            } else {
                dropFeedback("Wrong letter. Expected: $shown. Use Delete to correct it.", true, now)
            }
        } else {
            dropMessage = ""
            dropMessageUntil = 0L
            dropError = false
        }
        // Outside drop modes a wrong insert is still kept, and the player has to delete it.
        val inserted = s.text.substring(0, cursor) + typed + s.text.substring(cursor)
        actionReplace(s, now, inserted)
        cursor += typed.length
        // Shift releases after one letter. CAPS stays on.
        if (typed.any { it.isLetter() }) shift = false
    }

    private fun advanceDrop(caught: Boolean) {
        safeDelete?.cancel()
        val now = SystemClock.elapsedRealtime()
        val s = session ?: return
        val r = s.score(now) ?: return
        sumCharacters += r.characters; sumCorrected += r.correctedErrors; sumErrors += r.uncorrectedErrors
        if (caught) {
            // Every third catch gets the stronger message, e.g. catches 3, 6 and 9.
            completed++; dropFeedback(if (completed % 3 == 0) "Great catch!" else "Correct!", false, now)
        } else {
            dropFeedback("Missed this one. Keep going!", true, now)
        }
        // A drop run ends after 20 targets, caught or missed. For example, 17 caught and 3 missed
        // ends it.
        if (completed + missed >= 20) {
            finishRun(false); return
        }
        val next = target()
        // A fresh session per target, with the drop clock and fall fraction reset, so each target
        // is timed from its own start.
        session = TrainingSession(next, mode, level, false).also { it.input("", now) }; cursor = 0; dropStart =
        now; display?.setTarget(next); display?.fraction = 0f; updateStatus(now)
    }

    /**
     * Setting done first makes repeated calls from the tick, a match or a drop a no-op.
     */
    private fun finishRun(includeCurrent: Boolean = true) {
        if (done || leaving) return
        done = true
        handler.removeCallbacks(tick)
        handler.removeCallbacks(checkpoints)
        surface?.cancelAll()
        val savedKey = runKey
        runKey = null
        val now = SystemClock.elapsedRealtime()
        val s = session ?: return
        val current = s.score(now) ?: return
        // Drop runs pass false because advanceDrop already added the last target's score to the
        // sums, and adding it again would count it twice.
        val r = TrainingScore(
            sumCharacters + if (includeCurrent) current.characters else 0,
            sumCorrected + if (includeCurrent) current.correctedErrors else 0,
            sumErrors + if (includeCurrent) current.uncorrectedErrors else 0,
            elapsed(now),
            assistedRun,
        )
        val rec = PracticeRecord(
            UUID.randomUUID().toString(), System.currentTimeMillis(),
            player, mode.name, level,
            settings.configuration.active.name,
            if (french()) "fr" else "en", untimed, r.characters,
            r.correctedErrors, r.uncorrectedErrors, r.elapsedMillis,
            assistedRun, completed, missed,
            weakCharacters.toMap(), targetedTarget != null, 1,
            session!!.target.let { target -> target.codePointCount(0, target.length) },
            unlockedAtRunStart,
        )
        lastRecord = rec
        // In private mode nothing is stored, but the results screen still shows the record.
        if (!settings.options.privateMode) saveCompletedRecord(rec, savedKey)
        results(rec)
    }

    /**
     * Each save bumps a per-player/game revision and clears the cached run, so only the newest
     * save for that pair can refill the cache.
     */
    private fun saveCompletedRecord(
        rec: PracticeRecord,
        key: PracticeRunStore.Key?,
        expectedGeneration: Long = runGeneration,
    ) {
        val cacheKey = key?.let { it.player to it.game }
        val revision = cacheKey?.let { (saveRevisions[it] ?: 0L) + 1L }
        if (cacheKey != null) {
            saveRevisions[cacheKey] = revision!!
            savedCache[cacheKey] = null
        }
        worker.execute {
            runCatching {
                // Runs on the worker thread; the cache itself is only written back through the
                // handler on the main thread.
                val current = LocalDataStore(this).load(key?.path)
                val result = current.prependIfTargetGeneration(key, rec, expectedGeneration)
                cacheKey?.let { (player, game) ->
                    val latest = applicationContext.getSharedPreferences(
                        PracticeRunStore.SAVED_PREFERENCES,
                        Context.MODE_PRIVATE,
                    ).getString("game:$player:$game", null)
                    // The cache is filled only if no newer save started and the stored latest-id
                    // preference points at this record.
                    if (
                        revision == saveRevisions[cacheKey] &&
                        latest == result.saved.record.id
                    ) {
                        handler.post {
                            // Rechecked on the main thread, because a newer save or a new run may
                            // have started while the post was queued.
                            if (
                                revision == saveRevisions[cacheKey] &&
                                runGeneration == expectedGeneration
                            ) {
                                savedCache[cacheKey] = key!! to result.saved
                            }
                        }
                    }
                }
            }.onFailure {
                handler.post {
                    // Failure is only acted on for saves without a run key: the generation is
                    // bumped so queued cache writes are dropped, and the menu is shown.
                    if (cacheKey == null) {
                        runGeneration += 1
                        runKey = null
                        practiceMenu()
                    }
                }
            }
        }
    }

}
