/*
 * Builds an emoji picker as a vertical LinearLayout. The top toolbar holds a back button, a search
 * box and a close button. Below it, a ListView shows rows that render() rebuilds from the query,
 * category, skin tone, collection, search mode and private-session state. The query EditText
 * accepts no input connection, so the host edits it through appendSearch and handleSearchCommand,
 * and each text change re-renders. A tap on a cell either toggles a favorite or calls onInsert and
 * records a recent, and both lists persist in SharedPreferences. dispose() sets closed, which the
 * handlers check, and bumps renderGeneration so older cell listeners go inert.
 */
package com.braberia.speedkeyboard.emoji

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import com.braberia.speedkeyboard.core.Command
import com.braberia.speedkeyboard.core.config.requireValidUnicode
import com.braberia.speedkeyboard.core.emoji.EmojiCatalog
import com.braberia.speedkeyboard.core.emoji.EmojiEntry
import com.braberia.speedkeyboard.core.emoji.EmojiRecentState
import com.braberia.speedkeyboard.core.notepad.NotepadEditing

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Emoji browser panel. */
class EmojiPanel(
    context: Context,
    private val catalog: EmojiCatalog,
    private val emojiTypeface: Typeface,
    private val language: String,
    private val privateSession: () -> Boolean,
    private val onInsert: (String) -> Boolean,
    private val onSearchModeChanged: (Boolean) -> Unit,
    private val onClose: () -> Unit,
) : LinearLayout(context) {
    /**
     * True for any language tag beginning with "fr", such as "fr" or "fr-CA". It selects the
     * French string wherever a label is chosen, and every other language gets English.
     */
    internal val french = language.startsWith("fr")
    internal val ink = Color.rgb(29, 54, 89)
    internal val muted = Color.rgb(78, 88, 103)
    private val accent = Color.rgb(27, 67, 153)
    private val outline = Color.rgb(218, 226, 239)
    private val selectedFill = Color.rgb(225, 234, 253)
    /**
     * Holds two keys: "recents" as one newline-joined string, and "favorites" as a string set.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("emoji-picker", Context.MODE_PRIVATE)
    /**
     * Rebuilds the recent list from the stored newline-joined string. Any sequence the catalog can
     * no longer find is dropped, so recents never refer to unknown emoji.
     */
    private val recent = EmojiRecentState((prefs.getString("recents", "") ?: "").split('\n').filter { catalog.find(it) != null })
    /**
     * A mutable set that cell taps toggle in place. It is written back to prefs as a copy after
     * each change, and is filtered against the catalog on load just like recents.
     */
    private val favorites = mutableSetOf<String>().apply {
        addAll(prefs.getStringSet("favorites", emptySet()).orEmpty().filter { catalog.find(it) != null })
    }
    private var query = ""
    private var category: String? = null
    /**
     * Null means all skin tones. Otherwise it holds the code point computed by the tone spinner
     * and is passed straight to catalog.search.
     */
    private var tone: Int? = null
    /**
     * One of "all", "recent" or "favorites", matching the keys of the collection chips. render
     * forces it back to "all" in a private session.
     */
    private var collection = "all"
    private var favoriteMode = false
    /**
     * Starts at 6 until onMeasure computes it from the glyph width, always kept in the range
     * 1..10. Cell rows are chunked by this value and row views are rebuilt when it changes.
     */
    private var columns = 6
    /**
     * Once true it is never reset. render, the text watcher, the spinners and the button actions
     * then return early, so a disposed panel stays inert.
     */
    private var closed = false
    var searchMode = false
        private set
    /**
     * 0 means no height was supplied, and onMeasure falls back to minimumSearchHeightPx(). Only
     * used in search mode.
     */
    private var searchHeight = 0
    /**
     * The private state seen at the last render. A cell tap compares it with the current state to
     * detect a switch since the rows were built.
     */
    private var lastPrivate = privateSession()
    /**
     * Set briefly while the favorite switch is unchecked in code, so its change listener does not
     * treat that as a user toggle.
     */
    private var syncingControls = false

    /**
     * Returning a null input connection and reporting it is not a text editor means no input
     * method attaches here. Text reaches the field only through setText and setSelection calls
     * made by this class.
     */
    private val queryField = object : EditText(context) {
        // The search icon is dropped when the field gets too narrow.
        private var hasSearchIcon = true

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? = null

        override fun onCheckIsTextEditor(): Boolean = false

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Keeps the icon when the width is unconstrained or at least 96dp. For example, an
            // 80dp AT_MOST spec drops it. Drawables are swapped only when this decision flips, not
            // on every measure pass.
            val shouldShowIcon = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ||
                MeasureSpec.getSize(widthMeasureSpec) >= dp(96)
            if (shouldShowIcon != hasSearchIcon) {
                hasSearchIcon = shouldShowIcon
                if (hasSearchIcon) {
                    setPickerIcon(this, EmojiPickerIcon(getContext(), EmojiPickerIcon.Kind.SEARCH, muted))
                } else {
                    setCompoundDrawables(null, null, null, null)
                }
            }
            // Runs after the icon swap so the measured size includes, or leaves out, the compound
            // drawable and its padding.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply {
        setTag("emoji-query")
        textSize = 16f
        isSingleLine = true
        setSelectAllOnFocus(false)
        hint = if (french) "Rechercher un émoji" else "Search emoji"
        contentDescription = if (french) "Recherche locale d’émojis" else "Local emoji search"
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // No soft input on focus, no saved-state restore of the query, and exclusion from autofill
        // and content capture. The query is therefore rebuilt only from this panel's own state.
        showSoftInputOnFocus = false
        isSaveEnabled = false
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            importantForContentCapture = IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS
        }
        // The first filter returns null, which keeps the chunk, when requireValidUnicode accepts
        // the inserted text. It returns "", which drops the whole chunk, when it throws.
        // LengthFilter then caps the field at 120 chars, the same limit appendSearch enforces.
        setFilters(arrayOf(
            InputFilter { source, start, end, _, _, _ ->
                runCatching { requireValidUnicode(source.subSequence(start, end).toString()) }
                    .fold({ null }, { "" })
            },
            InputFilter.LengthFilter(120),
        ))
        minWidth = 0
        minimumWidth = 0
        setPadding(dp(12), dp(10), dp(8), dp(10))
        minHeight = dp(48)
        setTextColor(ink)
        setHintTextColor(muted)
        backgroundTintList = null
        background = null
        setPickerIcon(this, EmojiPickerIcon(context, EmojiPickerIcon.Kind.SEARCH, muted))
        compoundDrawablePadding = dp(8)
        // Stays unfocusable while browsing. setSearchMode toggles both focus flags together with
        // search mode.
        isFocusable = false
        isFocusableInTouchMode = false
    }
    private val toolbar = LinearLayout(context).apply {
        tag = "emoji-toolbar"
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(4), dp(4), dp(4), dp(8))
    }
    /**
     * In search mode the first tap leaves search and a second tap closes. While browsing it closes
     * immediately.
     */
    private val back = iconButton(
        EmojiPickerIcon.Kind.BACK,
        if (french) "Fermer les émojis" else "Close emoji picker",
    ) {
        if (searchMode) setSearchMode(false) else close()
    }
    private val clear = iconButton(
        EmojiPickerIcon.Kind.CLEAR,
        if (french) "Effacer la recherche" else "Clear emoji search",
    ) { clearSearch() }
    private val searchBox = LinearLayout(context).apply {
        tag = "emoji-search-box"
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(48)
        background = rounded(Color.rgb(247, 248, 251), 14, true)
    }
    /**
     * maxWidth is recalculated on every onMeasure so a long label cannot crowd the search box.
     */
    private val closeButton = textButton(if (french) "Fermer" else "Close") { close() }.apply {
        tag = "emoji-close"
        contentDescription = if (french) "Fermer les émojis" else "Close emoji picker"
        minWidth = dp(64)
        minimumWidth = dp(64)
        setTextColor(ink)
        isSingleLine = true
        ellipsize = TextUtils.TruncateAt.END
        tooltipText = contentDescription
        background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(211, 225, 249)),
            rounded(Color.TRANSPARENT, 14, true),
            rounded(Color.WHITE, 14),
        )
    }
    /**
     * Blocking descendant focus keeps focus on the list rather than on cell buttons or header
     * controls.
     */
    private val browser = ListView(context).apply {
        tag = "emoji-list"
        divider = null
        dividerHeight = 0
        isVerticalScrollBarEnabled = true
        contentDescription = if (french) "Émojis, défilement vertical" else "Emoji list, scroll vertically"
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
    private val browseHeader = LinearLayout(context).apply { orientation = VERTICAL }
    // Search mode collapses the browse header. This stable frame lets the
    // adapter keep the same list header instead of replacing/removing it.
    private val browseHeaderFrame = FrameLayout(context).apply { minimumHeight = 0; minimumWidth = 0 }
    /**
     * Starts hidden. The Filters chip flips it between GONE and VISIBLE and then restyles itself
     * through updateFilterControl.
     */
    private val filters = LinearLayout(context).apply {
        tag = "emoji-filters-panel"
        orientation = VERTICAL
        visibility = GONE
        setPadding(dp(6), dp(6), dp(6), dp(2))
        background = rounded(Color.rgb(244, 247, 254), 12, true)
    }
    /**
     * The Recent and Favorites chips, the favorite switch, the clear-recent button and their row.
     * render hides them all in a private session.
     */
    private val personalControls = mutableListOf<View>()
    /**
     * Pairs each collection key with its chip so render can restyle the active one.
     */
    private val collectionButtons = mutableListOf<Pair<String, Button>>()
    private val rows = EmojiRows()
    /**
     * Replaced as a whole list on each render. EmojiRows reads it for count, item type and
     * binding.
     */
    private var visibleRows: List<Row> = emptyList()
    /**
     * Used only for measuring cell width and row height. Its 26sp size matches the 26f (sp) text
     * size of the cells, so the measurements fit the drawn glyphs.
     */
    private val glyphPaint = Paint().apply {
        typeface = emojiTypeface
        textSize = resources.displayMetrics.scaledDensity * 26f
    }
    /**
     * Incremented by each render and by dispose. Cell listeners capture the value at bind time and
     * ignore taps once it has moved on.
     */
    private var renderGeneration = 0L
    /**
     * The list scroll state saved when search mode opens, restored when it closes, and cleared by
     * any render that resets scroll.
     */
    private var searchScrollState: Parcelable? = null

    /**
     * Builds the views in this order: toolbar, query listeners, collection chips, filter spinners,
     * personal controls, list header, adapter, and finally an initial render.
     */
    init {
        orientation = VERTICAL
        setPadding(0, dp(4), 0, 0)
        // Only the top corners are rounded.
        background = GradientDrawable().apply {
            setColor(Color.rgb(250, 251, 254))
            setStroke(dp(1), Color.rgb(233, 237, 244))
            cornerRadii = floatArrayOf(
                dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat(), dp(16).toFloat(),
                0f, 0f, 0f, 0f,
            )
        }

        back.tag = "emoji-back"
        clear.tag = "emoji-clear"
        toolbar.addView(back, LayoutParams(dp(48), LayoutParams.WRAP_CONTENT))
        searchBox.addView(queryField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        searchBox.addView(clear, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
        toolbar.addView(searchBox, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        toolbar.addView(closeButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(4)
        })
        addView(toolbar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        queryField.apply {
            // Returns false so normal EditText touch handling, such as cursor placement and click,
            // still runs after search mode is entered.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN && !closed) setSearchMode(true)
                false
            }
            // Touch and click both enter Search mode.
            setOnClickListener { setSearchMode(true) }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun afterTextChanged(value: Editable?) = Unit
                // Also fires for setText from clearSearch and applyQuery. Every text change
                // therefore updates query, shows or hides Clear, and re-renders with scroll reset
                // to the top.
                override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
                    if (closed) return
                    query = value?.toString().orEmpty()
                    updateClear()
                    render()
                }
            })
        }

        val chips = LinearLayout(context).apply {
            tag = "emoji-collections"
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), dp(4))
        }
        // Creates a chip that selects its collection and re-renders. Personal chips are also
        // registered for hiding in private sessions.
        fun addChip(key: String, label: String, personal: Boolean = false) {
            val b = textButton(label) {
                collection = key; render()
            }.apply {
                tag = "emoji-collection-$key"
                contentDescription = label
            }
            if (key == "favorites") {
                setPickerIcon(b, EmojiPickerIcon(context, EmojiPickerIcon.Kind.FAVORITE, muted, 16))
            }
            chips.addView(b, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))
            collectionButtons += key to b
            if (personal) personalControls += b
        }
        addChip("all", if (french) "Tous" else "All emoji")
        addChip("recent", if (french) "Récents" else "Recent", personal = true)
        addChip("favorites", if (french) "Favoris" else "Favorites", personal = true)
        val filterButton = textButton(if (french) "Filtres" else "Filters") {
            // Toggling only changes visibility. No render is needed because the filter state is
            // unchanged.
            filters.visibility = if (filters.visibility == VISIBLE) GONE else VISIBLE
            updateFilterControl()
        }.apply {
            tag = "emoji-filters"
            contentDescription = if (french) "Filtres d’émojis" else "Emoji filters"
        }
        setPickerIcon(filterButton, EmojiPickerIcon(context, EmojiPickerIcon.Kind.FILTERS, muted, 16))
        chips.addView(filterButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))
        val chipScroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            addView(chips, ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        browseHeader.addView(chipScroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val filterChoices = LinearLayout(context).apply {
            tag = "emoji-filter-choices"
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Index 0 is the "all categories" entry, so index i maps to catalog.categories[i - 1], as
        // the listener below does.
        val categoryChoices = listOf(if (french) "Toutes catégories" else "All categories") +
            catalog.categories.map { EmojiCategoryLabels.label(it, language) }
        filterChoices.addView(Spinner(context).apply {
            tag = "emoji-category"
            contentDescription = if (french) "Catégorie d’émojis" else "Emoji category"
            minimumHeight = dp(56)
            background = rounded(Color.rgb(250, 251, 254), 10, true)
            adapter = choiceAdapter(categoryChoices, if (french) "Catégorie" else "Category")
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (closed) return
                    // Position 0 clears the category, and position 3, for example, selects
                    // catalog.categories[2].
                    val selected = if (position == 0) null else catalog.categories[position - 1]
                    if (category != selected) { category = selected; render() }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val toneChoices = if (french) {
            listOf("Toutes les teintes", "Claire", "Moyennement claire", "Moyenne", "Moyennement foncée", "Foncée")
        } else {
            listOf("All skin tones", "Light", "Medium-light", "Medium", "Medium-dark", "Dark")
        }
        filterChoices.addView(Spinner(context).apply {
            tag = "emoji-tone"
            contentDescription = if (french) "Teinte de peau" else "Skin tone"
            minimumHeight = dp(56)
            background = rounded(Color.rgb(250, 251, 254), 10, true)
            adapter = choiceAdapter(toneChoices, if (french) "Teinte" else "Skin tone", withTone = true)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (closed) return
                    // Position 1 maps to the first skin tone modifier.
                    val selected = if (position == 0) null else 127994 + position
                    // Position 1 gives 127995 and position 5 gives 127999. Rendering happens only
                    // when the tone actually changes, which avoids a re-render for the initial
                    // selection callback that repeats position 0.
                    if (tone != selected) { tone = selected; render() }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            }
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(6) })
        filters.addView(filterChoices, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Personal controls live below the filters in this panel.
        // The explicit mode prevents a stray tap from starring an emoji.
        val favoriteControl = LinearLayout(context).apply {
            tag = "emoji-filter-personal"
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The switch state and favoriteMode can differ: in a private session favoriteMode stays
        // false even when the switch is checked. render(false) keeps the scroll position so cells
        // can be starred in place.
        val favoriteToggle = Switch(context).apply {
            tag = "favorite-mode"
            text = if (french) "Modifier favoris" else "Edit favorites"
            contentDescription = if (french) "Toucher les émojis pour modifier les favoris" else "Tap emoji to edit favorites"
            textSize = 14f
            setTextColor(muted)
            minHeight = dp(48)
            minimumWidth = dp(48)
            switchPadding = dp(6)
            setPadding(dp(6), dp(4), dp(6), dp(4))
            setOnCheckedChangeListener { _, enabled ->
                if (!closed && !syncingControls) {
                    favoriteMode = enabled && !privateSession(); render(false)
                }
            }
        }
        favoriteControl.addView(favoriteToggle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        personalControls += favoriteToggle
        // Does nothing in a private session. Otherwise it empties the in-memory list, removes the
        // "recents" key and re-renders.
        val clearRecent = textButton(if (french) "Effacer récents" else "Clear recent") {
            if (!privateSession()) {
                recent.clear()
                prefs.edit().remove("recents").apply()
                render()
            }
        }.apply {
            tag = "clear-recent"
            contentDescription = if (french) "Effacer les émojis récents" else "Clear recent emoji"
        }
        setPickerIcon(clearRecent, EmojiPickerIcon(context, EmojiPickerIcon.Kind.TRASH, muted, 18))
        favoriteControl.addView(clearRecent, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        personalControls += clearRecent
        filters.addView(favoriteControl, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The row itself is registered too, so the whole row collapses in private sessions, not
        // just its children.
        personalControls += favoriteControl
        browseHeader.addView(filters, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { setMargins(dp(8), 0, dp(8), dp(4)) })
        browseHeaderFrame.addView(browseHeader, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        // Added as a non-selectable header, so it scrolls with the rows. Search mode hides it by
        // collapsing this frame rather than removing it.
        browser.addHeaderView(browseHeaderFrame, null, false)
        browser.adapter = rows
        addView(browser, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        updateClear()
        // Fills the list from the catalog before the first layout. onMeasure may re-render later
        // once the real column count is known.
        render()
    }

    /** Smallest height that fits the toolbar plus one emoji row or the empty message. */
    fun minimumSearchHeightPx(): Int {
        // Uses the screen width before the panel has been measured, and never less than 1px, so
        // the measure specs stay valid.
        val contentWidth = ((if (measuredWidth > 0) measuredWidth else resources.displayMetrics.widthPixels) -
            paddingLeft - paddingRight).coerceAtLeast(1)
        toolbar.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        val empty = messageView().apply { text = noMatches() }
        empty.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Sums padding, toolbar height and the taller of one emoji row or a measured "no matches"
        // message. For example, 6 + 64 + max(136, 70) + 0 gives 206px.
        return paddingTop + toolbar.measuredHeight + max(emojiRowHeight(), empty.measuredHeight) + paddingBottom
    }

    /**
     * Negative input clamps to 0, which restores the fallback to minimumSearchHeightPx. A relayout
     * is requested only in search mode because the value is ignored otherwise.
     */
    fun setSearchHeightPx(height: Int) {
        val next = height.coerceAtLeast(0)
        if (searchHeight == next) return
        searchHeight = next
        if (searchMode) requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Never below 1px, so the column division and the Close width below stay positive even
        // under a zero-width spec.
        val contentWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)
        // Cap Close so it cannot push the toolbar past the panel edge.
        val fixedWidth = dp(48) + dp(4)
        val nominalClose = dp(96)
        val availableCloseWidth = contentWidth - toolbar.paddingLeft - toolbar.paddingRight - fixedWidth
        // Close may use what is left after toolbar padding, the 48dp back button, its 4dp margin
        // and 96dp reserved for the search box, with a floor of 64dp. At density 1 with 360px of
        // content and 8px of toolbar padding: 352 - 52 - 96 = 204px.
        closeButton.maxWidth = max(dp(64), availableCloseWidth - nominalClose)
        // Fit as many cells as the list's content width allows.
        val available = (
            contentWidth -
                browser.paddingLeft -
                browser.paddingRight -
                browser.verticalScrollbarWidth
            ).coerceAtLeast(1)
        // With 360px available and 48px minimum cells this gives 7 columns. One cell is the
        // minimum even when the width is tiny, and 10 is the maximum on wide screens.
        val next = (available / cellMinimumWidth()).coerceIn(1, 10)
        if (next != columns) {
            columns = next
            // Regroups the same results into the new row width without jumping the list back to
            // the top.
            render(resetScroll = false)
        }
        // In search mode a non-exact height spec becomes exact, using searchHeight or the computed
        // minimum. For example, a desired 400px under AT_MOST 300 gives 300, and under UNSPECIFIED
        // gives 400. An EXACTLY spec from the parent is passed through unchanged.
        val effectiveHeightSpec = if (searchMode && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            val desired = if (searchHeight > 0) searchHeight else minimumSearchHeightPx()
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = if (mode == MeasureSpec.AT_MOST) {
                min(desired, MeasureSpec.getSize(heightMeasureSpec))
            } else desired
            MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        } else heightMeasureSpec
        super.onMeasure(widthMeasureSpec, effectiveHeightSpec)
    }

    fun setSearchMode(enabled: Boolean) {
        if (closed || searchMode == enabled) return
        // Read before the save below can overwrite it. Leaving search restores the browse position
        // saved on entry.
        val restore = if (enabled) null else searchScrollState
        if (enabled) searchScrollState = browser.onSaveInstanceState()
        searchMode = enabled
        // Entering search turns off favorite editing.
        if (enabled) {
            favoriteMode = false
            syncingControls = true
            // Unchecks the switch under syncingControls so its listener does not call render in
            // the middle of this change.
            browseHeader.findViewWithTag<CompoundButton>("favorite-mode")?.isChecked = false
            syncingControls = false
        }
        // The header frame stays in the list; the LayoutParams below set its height to 0 in search
        // mode and back to WRAP_CONTENT when browsing.
        browseHeader.visibility = if (enabled) GONE else VISIBLE
        // Collapse the header frame so results start at the top of the list.
        browseHeaderFrame.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            if (enabled) 0 else AbsListView.LayoutParams.WRAP_CONTENT,
        )
        // The field can take focus only in search mode, so taps while browsing cannot focus it.
        queryField.isFocusable = enabled
        queryField.isFocusableInTouchMode = enabled
        // In search mode the back icon returns to browsing instead of closing.
        back.contentDescription = if (enabled) {
            if (french) "Revenir à tous les émojis" else "Return to full emoji list"
        } else if (french) "Fermer les émojis" else "Close emoji picker"
        // Rows are rebuilt before the callback so the host sees the new layout. resetScroll is
        // false because scrolling is handled after the callback.
        render(resetScroll = false)
        onSearchModeChanged(enabled)
        // The callback may dispose the panel or flip the mode again. In that case the focus and
        // scroll steps below would act on a state that no longer holds, so they are skipped.
        if (closed || searchMode != enabled) return
        if (enabled) {
            queryField.requestFocus()
            queryField.setSelection(queryField.text.length)
            browser.setSelection(0)
        } else {
            queryField.clearFocus()
            // let returns Unit, which is non-null, when there is saved state, so setSelection(0)
            // runs only when nothing was saved.
            restore?.let(browser::onRestoreInstanceState) ?: browser.setSelection(0)
            searchScrollState = null
        }
    }

    /**
     * TextView selection can be -1 when there is none, so both ends are clamped into
     * 0..query.length before the buffer is built.
     */
    private fun queryBuffer(): NotepadEditing.Buffer = NotepadEditing.Buffer(
        query, queryField.selectionStart.coerceIn(0, query.length),
        queryField.selectionEnd.coerceIn(0, query.length),
    )

    /**
     * Calls setText only when the text differs, so moving the cursor does not re-trigger the
     * watcher and re-render. setText updates query through the watcher before the selection is
     * applied.
     */
    private fun applyQuery(buffer: NotepadEditing.Buffer) {
        if (buffer.text != query) {
            queryField.setText(buffer.text)
        }
        queryField.setSelection(buffer.start, buffer.end)
    }

    /** Inserts text into the search query at the current selection. */
    fun appendSearch(text: String): Boolean {
        // Does nothing and returns false unless search mode is active.
        if (closed || !searchMode) return false
        runCatching { NotepadEditing.insert(queryBuffer(), text) }
            .getOrNull()
            ?.takeIf { it.text.length <= 120 }
            ?.let(::applyQuery)
        // Returns true in search mode even when the insertion threw or would exceed 120 chars. In
        // that case the text is consumed without changing the query.
        return true
    }

    /**
     * Same as handling Command.BACKSPACE, including returning false outside search mode.
     */
    fun backspaceSearch(): Boolean = handleSearchCommand(Command.BACKSPACE)

    /** The query field has no input connection, so keyboard commands edit it here. */
    fun handleSearchCommand(command: Command): Boolean {
        // Commands not listed below return false so the caller can handle them. Listed ones return
        // true even when they change nothing.
        if (closed || !searchMode) return false
        when (command) {
            // Tab also inserts a single space, so it goes through the same 120-char check.
            Command.SPACE, Command.TAB -> appendSearch(" ")
            // The two flags encode the four delete commands. For example, DELETE_NEXT_WORD gives
            // forward=true and word=true, and BACKSPACE gives false and false.
            Command.BACKSPACE,
            Command.DELETE_FORWARD,
            Command.DELETE_PREVIOUS_WORD,
            Command.DELETE_NEXT_WORD -> applyQuery(
                NotepadEditing.delete(
                    queryBuffer(),
                    forward = command == Command.DELETE_FORWARD || command == Command.DELETE_NEXT_WORD,
                    word = command == Command.DELETE_PREVIOUS_WORD || command == Command.DELETE_NEXT_WORD,
                ),
            )
            // LEFT and WORD_LEFT move by -1, RIGHT and WORD_RIGHT by +1, and the WORD variants
            // move by word.
            Command.LEFT, Command.RIGHT, Command.WORD_LEFT, Command.WORD_RIGHT ->
                applyQuery(
                    NotepadEditing.move(
                        queryBuffer(),
                        horizontal = if (command == Command.LEFT || command == Command.WORD_LEFT) -1 else 1,
                        word = command == Command.WORD_LEFT || command == Command.WORD_RIGHT,
                    ),
                )
            Command.DOCUMENT_START -> queryField.setSelection(0)
            Command.DOCUMENT_END -> queryField.setSelection(query.length)
            Command.DELETE_ALL -> clearSearch()
            Command.SELECT_ALL -> queryField.selectAll()
            // Enter leaves search mode rather than inserting a line break, since the field is
            // single-line.
            Command.ENTER, Command.NEWLINE -> setSearchMode(false)
            else -> return false
        }
        return true
    }

    fun clearSearch() {
        if (closed) return
        // The text watcher reacts to this, setting query to empty, hiding Clear and re-rendering.
        queryField.setText("")
        queryField.setSelection(0)
    }

    /** Marks the panel closed and disables it and every child view. */
    fun dispose() {
        if (closed) return
        // Set before the focus and enable changes below, so any listener they trigger sees the
        // panel as closed.
        closed = true
        // Invalidates cell click listeners from earlier renders.
        renderGeneration += 1
        searchMode = false
        queryField.clearFocus()
        // Also disables the panel itself, not just its children.
        disableTree(this)
    }

    /**
     * Walks the whole view hierarchy depth-first, setting isEnabled to false on each view.
     */
    private fun disableTree(view: View) {
        view.isEnabled = false
        if (view is ViewGroup) for (index in 0 until view.childCount) disableTree(view.getChildAt(index))
    }

    fun close() {
        if (closed) return
        // Because dispose() sets closed first, a second close() returns early and onClose runs
        // once.
        dispose()
        onClose()
    }

    private fun noMatches(): String = if (french) "Aucun résultat" else "No matches"

    /**
     * Rebuilds the rows from the current state. It hides personal UI when the session is private,
     * restyles the chips, and asks the catalog for results matching the query, category and tone.
     * It then lays those results out as headings, cell rows or a "no matches" message, and finally
     * notifies the adapter.
     */
    private fun render(resetScroll: Boolean = true) {
        if (closed) return
        val isPrivate = privateSession()
        lastPrivate = isPrivate
        // Personal collections are hidden in private sessions.
        personalControls.forEach { it.visibility = if (isPrivate) GONE else VISIBLE }
        // When privacy is entered, the collection falls back to "all" and favorite editing is
        // turned off, with the switch unchecked silently.
        if (isPrivate) {
            // Private mode never exposes or mutates local favorites.
            if (collection != "all") collection = "all"
            favoriteMode = false
            syncingControls = true
            browseHeader.findViewWithTag<CompoundButton>("favorite-mode")?.isChecked = false
            syncingControls = false
        }
        // Only the chip whose key equals collection is selected: accent color, bold text, filled
        // background and tinted icon. All others are reset to muted.
        collectionButtons.forEach { (key, button) ->
            val active = key == collection
            button.isSelected = active
            button.setTextColor(if (active) accent else muted)
            button.setTypeface(null, if (active) Typeface.BOLD else Typeface.NORMAL)
            button.background = flatBackground(if (active) selectedFill else Color.TRANSPARENT)
            button.compoundDrawables.filterNotNull().forEach {
                it.setTint(if (active) accent else muted)
            }
        }
        // foundSet makes the membership checks below constant-time by sequence.
        val found = catalog.search(query, category, tone)
        val foundSet = found.mapTo(HashSet()) { it.sequence }
        // Recents, whose privacy handling is left to EmojiRecentState.items, are narrowed to those
        // that also match the current query, category and tone, keeping their recent order.
        val recentEntries = recent.items(isPrivate)
            .mapNotNull(catalog::find)
            .filter { it.sequence in foundSet }
        // Favorites follow the catalog's result order, not the order in which they were starred.
        val favoriteEntries = if (isPrivate) emptyList() else found.filter { it.sequence in favorites }
        val recentSet = recentEntries.mapTo(HashSet()) { it.sequence }
        val newRows = mutableListOf<Row>()

        fun addCells(values: List<EmojiEntry>) {
            // Fourteen entries with 6 columns produce rows of 6, 6 and 2. The row of 2 leaves four
            // invisible slots.
            values.chunked(columns).forEach { newRows += Row.Cells(it) }
        }

        // Search mode shows cells only. With a blank query in "all", recents come first and the
        // remaining results follow with recents removed, so each emoji appears once.
        if (searchMode) {
            // Search shows cells without headings; an empty query lists recent emoji first.
            val results = when (collection) {
                "recent" -> recentEntries
                "favorites" -> favoriteEntries
                else -> if (query.isBlank()) recentEntries + found.filterNot { it.sequence in recentSet } else found
            }
            addCells(results)
        } else if (collection == "recent") {
            if (recentEntries.isNotEmpty()) {
                newRows += Row.Heading(if (french) "Récemment utilisés" else "Recently used")
                addCells(recentEntries)
            }
        } else if (collection == "favorites") {
            if (favoriteEntries.isNotEmpty()) {
                newRows += Row.Heading(if (french) "Favoris" else "Favorites")
                addCells(favoriteEntries)
            }
        } else {
            // Browse mode, by contrast, shows recents under their own heading and then the full
            // result list, so recent emoji appear twice.
            if (query.isBlank() && recentEntries.isNotEmpty()) {
                newRows += Row.Heading(if (french) "Récemment utilisés" else "Recently used")
                addCells(recentEntries)
            }
            if (found.isNotEmpty()) {
                val title = when {
                    query.isNotBlank() -> if (french) "Résultats" else "Search results"
                    category != null -> EmojiCategoryLabels.label(category!!, language)
                    else -> if (french) "Tous les émojis" else "All emoji"
                }
                newRows += Row.Heading(title)
                addCells(found)
            }
        }
        // Any empty outcome, such as no recents in the Recent collection, ends up as a single
        // message row.
        if (newRows.isEmpty()) newRows += Row.Message(noMatches())
        // Bumped before the adapter rebinds, so listeners from the previous rows stop acting and
        // the rebound cells capture the new value.
        renderGeneration += 1
        visibleRows = newRows
        rows.notifyDataSetChanged()
        // Clearing searchScrollState here means leaving search after a scroll-resetting render
        // returns to the top instead of an outdated position.
        if (resetScroll) {
            searchScrollState = null
            browser.setSelection(0)
        }
    }

    /**
     * Minimum height equals one emoji row, so the empty message takes as much space as a row of
     * cells. minimumSearchHeightPx relies on this.
     */
    private fun messageView(): TextView = TextView(context).apply {
        textSize = 16f
        gravity = Gravity.CENTER_VERTICAL
        minHeight = emojiRowHeight()
        setPadding(dp(12), dp(6), dp(12), dp(6))
    }

    /**
     * The closed spinner shows the label, with a tone preview when withTone is set, and announces
     * "title: label". The drop-down shows the plain label only.
     */
    private fun choiceAdapter(labels: List<String>, title: String, withTone: Boolean = false) = object : BaseAdapter() {
        override fun getCount(): Int = labels.size
        override fun getItem(position: Int): String = labels[position]
        override fun getItemId(position: Int): Long = position.toLong()
        override fun getView(position: Int, view: View?, parent: ViewGroup?): View {
            val label = getItem(position)
            // Skin tone choices preview a waving hand in that tone.
            val sample = if (withTone && position > 0) {
                // Position 0, "all tones", gets no preview. Positions 1 to 5 pair the hand with
                // the same code point the tone listener selects.
                String(Character.toChars(0x1F44B)) + String(Character.toChars(127994 + position))
            } else ""
            return (view as? TextView ?: TextView(context).apply {
                textSize = 14f
                setTextColor(ink)
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                setPadding(dp(10), dp(10), dp(10), dp(10))
            }).apply {
                text = if (sample.isEmpty()) label else "$sample $label"
                contentDescription = "$title: $label"
            }
        }
        // Drop-down rows reuse a recycled TextView when possible and restyle it on every bind.
        override fun getDropDownView(position: Int, view: View?, parent: ViewGroup?): View =
            (view as? TextView ?: TextView(context)).apply {
                text = getItem(position)
                contentDescription = text
                textSize = 15f
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = dp(56)
                setTextColor(ink)
                setPadding(dp(20), dp(10), dp(12), dp(10))
            }
    }

    /**
     * Adapts visibleRows to the ListView. Rows cannot be selected, and clicks are handled by the
     * individual cell buttons.
     */
    private inner class EmojiRows : BaseAdapter() {
        override fun getCount(): Int = visibleRows.size
        override fun getItem(position: Int): Row = visibleRows[position]
        override fun getItemId(position: Int): Long = position.toLong()
        /**
         * Three types let the ListView recycle headings, cell rows and messages separately, so a
         * recycled view matches its row kind.
         */
        override fun getViewTypeCount(): Int = 3
        override fun getItemViewType(position: Int): Int = when (visibleRows[position]) {
            is Row.Heading -> 0
            is Row.Cells -> 1
            is Row.Message -> 2
        }
        /**
         * With every row disabled, the list gives no row highlight or item click, leaving taps to
         * the buttons.
         */
        override fun isEnabled(position: Int): Boolean = false
        override fun areAllItemsEnabled(): Boolean = false

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            when (val row = visibleRows[position]) {
                is Row.Heading -> return (view as? TextView ?: TextView(context).apply {
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(muted)
                    setPadding(dp(14), dp(12), dp(14), dp(6))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }).also { (it as TextView).text = row.title }
                is Row.Message -> return (view as? TextView ?: messageView()).also {
                    (it as TextView).text = row.text
                }
                is Row.Cells -> {
                    // A recycled container is reused only when its child count equals the current
                    // column count. After a column change, older containers are discarded and
                    // rebuilt.
                    val container = (view as? LinearLayout).takeIf { it?.childCount == columns }
                        ?: LinearLayout(context).apply {
                            orientation = HORIZONTAL
                            // Cells never take focus; the list keeps it.
                            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                            repeat(columns) {
                                addView(Button(context).apply {
                                    typeface = emojiTypeface
                                    textSize = 26f
                                    isAllCaps = false
                                    isFocusable = false
                                    minWidth = 0; minimumWidth = 0
                                    minHeight = 0; minimumHeight = 0
                                    stateListAnimator = null
                                    elevation = 0f
                                    backgroundTintList = null
                                    setPadding(dp(2), dp(4), dp(2), dp(4))
                                    val value = TypedValue()
                                    if (context.theme.resolveAttribute(
                                            android.R.attr.selectableItemBackground, value, true,
                                        )
                                    ) setBackgroundResource(value.resourceId)
                                }, LayoutParams(0, emojiRowHeight(), 1f))
                            }
                        }
                    // Captured once per bind. A later render changes renderGeneration, making
                    // these listeners ignore taps.
                    val generation = renderGeneration
                    for (index in 0 until columns) {
                        val cell = container.getChildAt(index) as Button
                        val entry = row.entries.getOrNull(index)
                        // INVISIBLE rather than GONE keeps the weighted slot, so a short last row
                        // stays aligned with the full rows above.
                        cell.visibility = if (entry == null) View.INVISIBLE else View.VISIBLE
                        cell.isEnabled = !closed && entry != null
                        // Cleared first so a recycled button left blank cannot still fire its
                        // previous entry's action.
                        cell.setOnClickListener(null)
                        if (entry != null) {
                            cell.text = entry.sequence
                            // The favorite marker is read out only outside a private session,
                            // matching the rule that private mode never exposes favorites.
                            cell.contentDescription = entry.name(language) +
                                if (!privateSession() && entry.sequence in favorites) {
                                    if (french) " — favori" else " — favorite"
                                } else ""
                            cell.setOnClickListener {
                                // Taps on a disposed panel or on cells bound before the latest
                                // render do nothing.
                                if (closed || generation != renderGeneration) return@setOnClickListener
                                val privateNow = privateSession()
                                // If privacy changed since the last render, the tap only
                                // re-renders, so the first tap after a switch inserts nothing and
                                // stars nothing.
                                if (privateNow != lastPrivate) {
                                    render()
                                } else if (favoriteMode) {
                                    if (!privateNow) {
                                        // add returns false when the sequence is already present,
                                        // so one tap stars an emoji and the next tap removes it.
                                        if (!favorites.add(entry.sequence)) favorites.remove(entry.sequence)
                                        prefs.edit().putStringSet("favorites", favorites.toSet()).apply()
                                        render(resetScroll = false)
                                    }
                                } else if (onInsert(entry.sequence)) {
                                    // Privacy is checked again after onInsert, which may change
                                    // it, so the emoji is recorded as private if either check says
                                    // so.
                                    if (recent.record(entry.sequence, privateNow || privateSession())) {
                                        // Persists the non-private list, newline-joined, but only
                                        // when record reports a change worth saving.
                                        prefs.edit().putString("recents", recent.items(false).joinToString("\n")).apply()
                                    }
                                    // onInsert may have closed the panel, in which case render
                                    // would return early anyway.
                                    if (!closed) render(resetScroll = false)
                                }
                            }
                        }
                    }
                    return container
                }
            }
        }
    }

    /**
     * The three row kinds the adapter displays. Each maps to one view type.
     */
    private sealed class Row {
        data class Heading(val title: String) : Row()
        data class Cells(val entries: List<EmojiEntry>) : Row()
        data class Message(val text: String) : Row()
    }
    /**
     * The radius is in dp. stroked adds a 1dp border in the outline color.
     */
    private fun rounded(color: Int, radius: Int, stroked: Boolean = false): GradientDrawable =
        GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); if (stroked) setStroke(dp(1), outline) }

    private fun setPickerIcon(view: TextView, icon: EmojiPickerIcon) {
        // Puts the icon on the start side: left in left-to-right layouts and right in
        // right-to-left ones.
        val rtl = view.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        view.setCompoundDrawablesWithIntrinsicBounds(
            if (rtl) null else icon,
            null,
            if (rtl) icon else null,
            null,
        )
    }

    /**
     * The white rounded layer is the ripple mask, limiting the ripple to the rounded shape. The
     * fill layer is what shows at rest.
     */
    private fun flatBackground(fill: Int): RippleDrawable {
        val color = Color.rgb(211, 225, 249)
        return RippleDrawable(
            ColorStateList.valueOf(color),
            rounded(fill, 14),
            rounded(Color.WHITE, 14),
        )
    }

    /**
     * Gives buttons a minimum 48dp by 48dp touch target and removes the default elevation,
     * animator and tint, so the rounded ripple background sets the look.
     */
    private fun styleFlat(button: Button) {
        button.isAllCaps = false
        button.minHeight = dp(48)
        button.minimumHeight = dp(48)
        button.minWidth = dp(48)
        button.minimumWidth = dp(48)
        button.stateListAnimator = null
        button.elevation = 0f
        button.backgroundTintList = null
        button.background = flatBackground(Color.TRANSPARENT)
        button.setTextColor(muted)
        button.includeFontPadding = false
        button.gravity = Gravity.CENTER
        button.compoundDrawablePadding = dp(4)
    }

    private fun textButton(label: String, run: () -> Unit): Button = Button(context).apply {
        styleFlat(this)
        text = label
        textSize = 14f
        setPadding(dp(8), dp(8), dp(8), dp(8))
        // Actions are ignored after close, even when a queued click arrives late.
        setOnClickListener { if (!closed) run() }
    }

    private fun iconButton(icon: EmojiPickerIcon.Kind, description: String, action: () -> Unit): Button =
        Button(context).apply {
            styleFlat(this)
            contentDescription = description
            setPadding(0, dp(4), 0, dp(4))
            // The back icon uses the accent color, and the other icon buttons use muted.
            setPickerIcon(this, EmojiPickerIcon(
                context, icon, if (icon == EmojiPickerIcon.Kind.BACK) accent else muted, 22,
            ))
            setOnClickListener { if (!closed) action() }
        }

    /**
     * The Clear button is shown and enabled only while the query has text. It takes no space when
     * hidden.
     */
    private fun updateClear() { clear.isEnabled = query.isNotEmpty(); clear.visibility = if (clear.isEnabled) View.VISIBLE else View.GONE }

    /**
     * Marks the Filters chip as selected, with a filled background, while the filters panel is
     * visible.
     */
    private fun updateFilterControl() {
        (browseHeader.findViewWithTag<Button>("emoji-filters"))?.let {
            it.isSelected = filters.visibility == VISIBLE
            it.background = flatBackground(if (it.isSelected) selectedFill else Color.TRANSPARENT)
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 13dp at density 1.5 gives 19.5 + 0.5, which is
     * 20px.
     */
    internal fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    // Narrowest cell that fits one emoji glyph with padding.
    private fun cellMinimumWidth(): Int = max(
        dp(48),
        ceil(glyphPaint.measureText("\uD83D\uDE00")).toInt() + dp(12),
    )

    /**
     * At least 52dp, or taller if the glyph's font height plus 12dp of padding needs more.
     */
    private fun emojiRowHeight(): Int = max(
        dp(52),
        ceil(glyphPaint.fontMetrics.run { bottom - top }).toInt() + dp(12),
    )
}
