package com.braberia.speedkeyboard

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.braberia.speedkeyboard.core.Action
import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.Direction
import com.braberia.speedkeyboard.core.Gesture
import com.braberia.speedkeyboard.core.KeyboardIndicators
import com.braberia.speedkeyboard.core.config.AppSettings
import com.braberia.speedkeyboard.i18n.InterfaceText

// Picker menus for key alternatives and quick phrases, plus the virtual accessibility tree
// that exposes every key as its own button.
class KeyboardSurface @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    private lateinit var settings: AppSettings
    private val bounds = linkedMapOf<Int, RectF>()
    private var commitGeneration = 0L
    private var selectionActive = false
    private var privateMode = false
    private var allowPhrasePreview = false
    private var onPhraseSlot: ((Int) -> Unit)? = null
    private var onPhraseFullPreview: ((Int) -> Unit)? = null
    // Virtual key id holding accessibility focus, -1 when none
    private var accessibilityFocus = -1

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun showAlternativePicker() {
        // The generation is captured when the menu opens. A click is dropped if commitGeneration
        // has changed since then, so a stale picker cannot act on newer state.
        val generation = commitGeneration
        val popup = popup()
        // Only keys whose id % 100 falls in 0..8 are listed, so 5 and 105 both qualify and 9 does
        // not. The menu item id is the key id itself, which is passed on to alternatives().
        bounds.keys.filter { it % 100 in 0..8 }.forEach { popup.menu.add(0, it, it, "${actionLabel(it, Gesture.Tap)} · alternatives") }
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) alternatives(it.itemId)
            true
        }
        popup.show()
    }

    fun showPhrasePicker() {
        val generation = commitGeneration
        val popup = popup()
        settings.phrases.forEachIndexed { index, phrase ->
            if (phrase.enabled && phrase.text.isNotEmpty()) {
                // The item id is the index into settings.phrases. Disabled or empty phrases are
                // skipped, so ids can have gaps. The text is hidden as "Phrase n" in private mode
                // or when preview is off, and a blank label falls back to the first 40 characters
                // of the phrase.
                popup.menu.add(0, index, index, if (privateMode || !allowPhrasePreview) "Phrase ${index + 1}" else phrase.label.ifBlank { phrase.text.take(40) })
            }
        }
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) {
                // The full-preview callback is used only under the same conditions that allow the
                // text to be shown. Otherwise the slot callback gets the index.
                val callback = if (!privateMode && allowPhrasePreview && onPhraseFullPreview != null) onPhraseFullPreview else onPhraseSlot
                callback?.invoke(it.itemId)
            }
            true
        }
        popup.show()
    }

    private fun alternatives(id: Int) {
        // Key 16 is the Exit Zoom key and has no alternatives. Long-pressing it leaves zoom
        // instead.
        if (id == 16) {
            change(settings.copy(options = settings.options.copy(zoom = false)))
            return
        }
        val generation = commitGeneration
        val popup = popup()
        val actions = buildList {
            add(action(id, Gesture.Tap) to actionLabel(id, Gesture.Tap))
            add(action(id, Gesture.Hold) to actionLabel(id, Gesture.Hold))
            Direction.entries.forEach { d ->
                add(action(id, Gesture.Drag(d)) to actionLabel(id, Gesture.Drag(d)))
                add(action(id, Gesture.Return(d)) to actionLabel(id, Gesture.Return(d)))
            }
            add(action(id, Gesture.Circle(true)) to actionLabel(id, Gesture.Circle(true)))
            add(action(id, Gesture.Circle(false)) to actionLabel(id, Gesture.Circle(false)))
            // Script alternatives are indexed by id % 100, so they are only looked up for
            // positions below 9.
            if (id % 100 < 9 && !isNumeric(id)) {
                addAll(getScript().alternatives[id % 100].map { Action.Text(it) to it })
            }
            if (selectionActive && id % 100 == 13) {
                addAll(
                    listOf(
                        Command.SELECTION_START_LEFT,
                        Command.SELECTION_START_RIGHT,
                        Command.SELECTION_END_LEFT,
                        Command.SELECTION_END_RIGHT,
                        Command.SELECTION_START_WORD_LEFT,
                        Command.SELECTION_START_WORD_RIGHT,
                        Command.SELECTION_END_WORD_LEFT,
                        Command.SELECTION_END_WORD_RIGHT
                    ).map { command ->
                        Action.Control(command) to label(Action.Control(command))
                    }
                )
            }
        }.filterNot { it.first == Action.None }.distinct()
        actions.forEachIndexed { index, action -> popup.menu.add(0, index, index, action.second) }
        // 10_000 lies in its own group and above any action index, so the click handler can tell
        // it apart from actions[index].
        if (settings.options.zoom) popup.menu.add(1, 10_000, 10_000, "Exit Zoom")
        popup.setOnMenuItemClickListener {
            if (generation == commitGeneration) {
                if (it.itemId == 10_000) change(settings.copy(options = settings.options.copy(zoom = false)))
                else output(actions[it.itemId].first)
            }
            true
        }
        popup.show()
    }

    /**
     * Each key in bounds is exposed as a virtual child whose virtual id is the key id.
     */
    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = object : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(id: Int): AccessibilityNodeInfo? {
            val info = if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                AccessibilityNodeInfo.obtain(this@KeyboardSurface).also { onInitializeAccessibilityNodeInfo(it) }
            } else {
                AccessibilityNodeInfo.obtain()
            }
            if (id == AccessibilityNodeProvider.HOST_VIEW_ID) {
                // The host description takes the first non-null status: safe delete, then scrub,
                // then persistent.
                info.contentDescription = safeDeleteStatus() ?: scrubStatus() ?: persistentStatus()
                // Children are added in bounds insertion order, which is the order that
                // accessibility traversal follows.
                bounds.keys.forEach { info.addChild(this@KeyboardSurface, it) }
                return info
            }
            // An id missing from bounds gets a blank node instead of null.
            val r = bounds[id] ?: return info
            info.setSource(this@KeyboardSurface, id)
            info.setParent(this@KeyboardSurface)
            info.packageName = context.packageName
            info.className = "android.widget.Button"
            info.contentDescription = if (id == 16) "Exit Zoom" else "${keyLabel(id)}, activate for tap, long press for all alternatives"
            // Hints are added only when the key is still bound to the default action, so a
            // remapped key is not described with a swipe it no longer performs.
            if (id != 16 && id % 100 == 13 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.AI_ACCOUNT)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right from Space for ${label(Action.Control(Command.AI_ACCOUNT))}"
            }
            if (id != 16 && id % 100 == 9 && action(id, Gesture.Drag(Direction.W)) == Action.Control(Command.MENU)) {
                info.contentDescription = "${info.contentDescription}, swipe left for Menu"
            }
            if (id != 16 && id % 100 == 11 && action(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.UNDO)) {
                info.contentDescription = "${info.contentDescription}, swipe up-left to undo"
            }
            if (id != 16 && id % 100 == 11 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REDO)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right to redo"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.SW)) == Action.Control(Command.SETTINGS)) {
                info.contentDescription = "${info.contentDescription}, swipe down-left for Settings"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.W)) == Action.Control(Command.AI_WRITE)) {
                info.contentDescription = "${info.contentDescription}, swipe left for AI Write"
            }
            if (id != 16 && id % 100 == 12 && action(id, Gesture.Drag(Direction.NW)) == Action.Control(Command.EMOJI)) {
                info.contentDescription = "${info.contentDescription}, swipe up-left for emoji"
            }
            if (id != 16 && action(id, Gesture.Drag(Direction.NE)) == Action.Control(Command.REMINDERS)) {
                info.contentDescription = "${info.contentDescription}, swipe up-right for Reminders${if (remindersDue) ", reminder due" else ""}"
            }
            if (id != 16 && action(id, Gesture.Drag(Direction.S)) == Action.Control(Command.CALENDAR)) {
                info.contentDescription = "${info.contentDescription}, swipe down for ${label(Action.Control(Command.CALENDAR))}"
            }
            if (id != 16 && hasShiftAction(id)) {
                info.contentDescription = "${info.contentDescription}, ${InterfaceText.text(context, KeyboardIndicators.shiftDescription(shiftIndicatorMode))}"
            }
            if (id % 100 == 13 && selectionModeArmed) {
                info.contentDescription = "${info.contentDescription}, ${KeyboardIndicators.selectionDescription(true)}"
            }
            if (id == leftSpaceId()) {
                info.contentDescription = "${info.contentDescription}, ${persistentStatus()}"
            }
            info.isEnabled = true
            info.isFocusable = true
            info.isClickable = true
            info.isLongClickable = true
            info.isVisibleToUser = isShown
            info.setBoundsInParent(Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
            val location = IntArray(2)
            getLocationOnScreen(location)
            // Screen bounds are the view-local rectangle offset by the view's on-screen position.
            info.setBoundsInScreen(Rect(r.left.toInt() + location[0], r.top.toInt() + location[1], r.right.toInt() + location[0], r.bottom.toInt() + location[1]))
            info.isAccessibilityFocused = accessibilityFocus == id
            if (aiSpaceHintRect(id) != null) {
                // android.R.id.checkbox serves as the id of a custom action for the AI account
                // shortcut. performAction accepts it only while aiSpaceHintRect(id) is non-null.
                info.addAction(AccessibilityNodeInfo.AccessibilityAction(android.R.id.checkbox, label(Action.Control(Command.AI_ACCOUNT))))
            }
            info.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            info.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
            // Only the focus action matching the current state is offered, so focus toggles
            // between set and clear.
            info.addAction(if (accessibilityFocus == id) AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS else AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            return info
        }

        override fun performAction(id: Int, action: Int, args: Bundle?): Boolean {
            // Actions on ids absent from bounds are refused with false.
            if (!bounds.containsKey(id)) return false
            when (action) {
                AccessibilityNodeInfo.ACTION_CLICK -> if (id == 16) {
                    change(settings.copy(options = settings.options.copy(zoom = false)))
                } else {
                    output(this@KeyboardSurface.action(id, Gesture.Tap), "tap")
                }
                AccessibilityNodeInfo.ACTION_LONG_CLICK -> alternatives(id)
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocus = id
                    accessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocus = -1
                    accessibilityEvent(id, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                }
                android.R.id.checkbox -> {
                    if (aiSpaceHintRect(id) == null) return false
                    output(Action.Control(Command.AI_ACCOUNT), "tap")
                }
                else -> return false
            }
            // Redraw after every handled action so focus and zoom changes show on screen.
            invalidate()
            return true
        }
    }

    private fun accessibilityEvent(id: Int, type: Int) {
        AccessibilityEvent.obtain(type).apply {
            packageName = context.packageName
            className = "android.widget.Button"
            setSource(this@KeyboardSurface, id)
        }.also { parent?.requestSendAccessibilityEvent(this, it) }
    }

}
