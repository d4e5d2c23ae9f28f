/*
 * A drawer that lists saved macros or phrases and filters them by a query typed on the keyboard
 * beneath it. append and handle edit the query, and every change goes through refresh, which
 * rebuilds the list from MacroPickerSearch.find. setTyping asks the host through onTyping before
 * local typing turns on. The shared state is query, typing and disposed. After dispose, all public
 * methods, button clicks and refresh do nothing.
 */
package com.braberia.speedkeyboard.runtime

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.Appearance
import com.braberia.speedkeyboard.core.config.AppearanceThemes
import com.braberia.speedkeyboard.core.config.SavedMacro
import com.braberia.speedkeyboard.core.macros.MacroPickerSearch
import com.braberia.speedkeyboard.i18n.InterfaceText

/**
 * Macros drawer over the keys: saved macros (or quick phrases, when [labels] is given) filtered by
 * a local search that is typed with the keyboard below through [append] and [handle]. A tap
 * hands the macro to onInsert.
 *
 * labels maps a macro id to its (title, key) for phrases; null lists plain macros.
 */
class MacroPickerPanel(
    context: Context,
    private val macros: List<SavedMacro>,
    private val onInsert: (SavedMacro) -> Boolean,
    private val onClose: () -> Unit,
    private val onManage: () -> Unit,
    private val onTyping: (Boolean) -> Boolean,
    private val labels: Map<String, Pair<String, String>>? = null,
    appearance: Appearance,
) : LinearLayout(context) {
    /**
     * One flag picks between phrase wording and macro wording for every label, description and
     * empty message.
     */
    private val phrases = labels != null
    /**
     * The theme is resolved once, here, so the colors follow the night mode that was in effect
     * when the panel was built.
     */
    private val theme = AppearanceThemes.resolve(
        appearance,
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES,
    )
    private val ink = Color.parseColor(theme.label)
    private val keyColor = Color.parseColor(theme.key)
    private val border = Color.parseColor(theme.border)
    /**
     * This is a plain TextView, not an editor: refresh writes query or the placeholder into it,
     * and keystrokes arrive only through append and handle.
     */
    private val search = TextView(context)
    private val list = LinearLayout(context).apply { orientation = VERTICAL }
    private var query = ""
    /**
     * This is true only while the host has accepted local typing. It sets the width of the search
     * field's border.
     */
    private var typing = false
    private var disposed = false

    init {
        orientation = VERTICAL
        tag = "macro-picker-panel"
        setBackgroundColor(Color.parseColor(theme.background))
        setPadding(dp(8), dp(6), dp(8), dp(6))
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(TextView(context).apply {
            text = tr(if (phrases) "Phrases" else "Macros")
            textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(button(tr("+ Add")) { onManage() }.apply {
            tag = "macro-picker-manage"
            contentDescription = tr(if (phrases) "Edit saved phrases" else "Edit saved macros")
        })
        header.addView(button("✕") { onClose() }.apply {
            tag = "macro-picker-close"
            contentDescription = tr(if (phrases) "Close phrases and return to keyboard" else "Close macros and return to keyboard")
        })
        addView(header, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val searchRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        searchRow.addView(search.apply {
            tag = "macro-picker-search"
            textSize = 15f; minHeight = dp(44); gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            background = rounded(keyColor)
            // Tapping the field only asks the host to start local typing; the host may refuse.
            setOnClickListener { setTyping(true) }
        }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Clearing empties the query but leaves typing as it was.
        searchRow.addView(button("⌫") { query = ""; refresh() }.apply {
            tag = "macro-picker-clear"
            contentDescription = tr(if (phrases) "Clear phrase search" else "Clear macro search")
        })
        addView(searchRow, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        addView(ScrollView(context).apply {
            contentDescription = tr(
                if (phrases) "Saved phrases. Scroll to browse, then tap a phrase to preview."
                else "All macros. Scroll to browse, then tap a macro to insert.",
            )
            addView(list)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(6) })
        // The first refresh fills in the placeholder and the full, unfiltered list.
        refresh()
    }

    /** Back first ends search typing; false when there was nothing to step back from. */
    fun handleBack(): Boolean {
        // Returning false lets the caller handle Back itself, for example by closing the drawer.
        if (disposed || !typing) return false
        setTyping(false)
        return true
    }

    /** Text typed with the keyboard goes into the search. */
    fun append(text: String) {
        if (disposed) return
        // If the host refuses, typing stays false and the next line drops the text. If typing is
        // already on, setTyping returns at once.
        setTyping(true)
        if (!typing) return
        // The query is capped at 64 chars: a 63-char query plus "ab" keeps only the "a".
        query = (query + text).take(64)
        refresh()
    }

    fun handle(command: Command) {
        if (disposed) return
        when (command) {
            // Unlike append, these commands do not check typing. When the last two chars form a
            // surrogate pair, both are removed, so "a😀" (length 3, high surrogate at index 1)
            // becomes "a".
            Command.BACKSPACE -> if (query.isNotEmpty()) {
                query = query.dropLast(if (query.length > 1 && query[query.length - 2].isHighSurrogate()) 2 else 1)
                refresh()
            }
            // Space goes through append, so it can also turn local typing on.
            Command.SPACE -> append(" ")
            Command.DELETE_ALL -> { query = ""; refresh() }
            // Enter and Escape only end typing; the query and its filtered list stay.
            Command.ENTER, Command.ESCAPE -> setTyping(false)
            else -> Unit
        }
    }

    fun dispose() {
        if (disposed) return
        // The host is told typing ended only if it had accepted typing. This call is made directly
        // because setTyping is a no-op once disposed is set.
        if (typing) onTyping(false)
        disposed = true
        typing = false
        query = ""
        removeAllViews()
    }

    private fun setTyping(value: Boolean) {
        // Asking for the current value again does nothing, so the host is not asked twice.
        if (disposed || typing == value) return
        // The host may refuse local typing; the search then stays closed.
        if (!onTyping(value) && value) return
        typing = value
        refresh()
    }

    private fun refresh() {
        if (disposed) return
        // When the query is empty, the placeholder is shown at alpha 160 of the label color so it
        // reads as a hint.
        search.text = query.ifEmpty { tr(if (phrases) "Search phrases or keys" else "Search saved text or shortcut") }
        search.setTextColor(if (query.isEmpty()) Color.argb(160, Color.red(ink), Color.green(ink), Color.blue(ink)) else ink)
        search.contentDescription = tr(
            if (phrases) "Local phrase search. Type using Speed Keyboard below."
            else "Local macro search. Type using Speed Keyboard below.",
        )
        (search.background as? GradientDrawable)?.setStroke(dp(if (typing) 2 else 1), border)
        // The whole list is rebuilt on every refresh, including on each typed char.
        list.removeAllViews()
        val found = MacroPickerSearch.find(macros, query)
        if (found.isEmpty()) {
            list.addView(TextView(context).apply {
                tag = "macro-picker-empty"
                // The message separates having no entries at all from having no entries that match
                // the query.
                text = tr(when {
                    macros.isEmpty() && phrases -> "No phrases yet. Tap + Add to save text you use often."
                    macros.isEmpty() -> "No macros yet. Tap + Add to save text you use often."
                    phrases -> "No matching phrases. Try a title, key or part of the text."
                    else -> "No matching macros. Try another shortcut or part of the text."
                })
                textSize = 14f; setTextColor(ink); setPadding(dp(8), dp(12), dp(8), dp(12))
            })
        }
        found.forEach { macro ->
            val label = labels?.get(macro.id)
            val title = label?.first ?: MacroPickerSearch.title(macro)
            // With labels, entry ("Greeting","hi") gives the title "Greeting" and the detail "hi ·
            // " followed by the preview. Without labels, both the title and the preview come from
            // MacroPickerSearch.
            val detail = (label?.second?.let { "$it · " } ?: "") + MacroPickerSearch.preview(macro)
            // The Boolean that onInsert returns is ignored here.
            list.addView(button("$title\n$detail") { if (!disposed) onInsert(macro) }.apply {
                tag = "macro-picker-item-${macro.id}"
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                maxLines = 3
                contentDescription = "$title. $detail"
            }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        }
    }

    private fun tr(text: String) = InterfaceText.text(context, text)

    /**
     * Rounds to the nearest pixel: at density 2.75, dp(6) = 16.5 + 0.5 = 17 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()

    private fun rounded(color: Int) = GradientDrawable().apply {
        // Each background gets its own drawable, so refresh can change the search field's border
        // without touching the buttons.
        setColor(color); cornerRadius = dp(10).toFloat(); setStroke(dp(1), border)
    }

    private fun button(label: String, action: () -> Unit) = Button(context).apply {
        text = label; textSize = 14f; isAllCaps = false; setTextColor(ink)
        // Both the TextView and the View minimums are set, since each one separately limits the
        // size, which keeps every button at least 48 dp square.
        minHeight = dp(48); minimumHeight = dp(48); minWidth = dp(48); minimumWidth = dp(48)
        setPadding(dp(10), dp(4), dp(10), dp(4))
        background = rounded(keyColor)
        // Removing the state list animator drops the default press elevation animation.
        stateListAnimator = null
        // This guards taps that are handled after dispose.
        setOnClickListener { if (!disposed) action() }
    }
}
