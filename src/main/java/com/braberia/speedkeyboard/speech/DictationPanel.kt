/*
 * A dictation panel that drives an OfflineSpeechController through its buttons and redraws itself
 * from the states passed to render. render stores the phase and the transcript and asks
 * DictationUiPolicy for a model. That model sets the primary action, the status line and whether
 * options are enabled. Clicks then dispatch on the stored primaryAction, and each button handler
 * first checks isActive. In inline mode the transcript view is not added, the INSERT action is
 * labelled Done and only dismisses, and Retry appears only when a voice pack is missing.
 */
package com.braberia.speedkeyboard.speech

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.braberia.speedkeyboard.core.speech.DictationGestureStart
import com.braberia.speedkeyboard.packs.PackDownloadsActivity

class DictationPanel(
    context: Context,
    private val controller: OfflineSpeechController,
    private val session: () -> Long,
    private val dismiss: () -> Unit = {},
    private val isActive: () -> Boolean = { true },
    private val inlineMode: Boolean = false,
) : LinearLayout(context) {
    private val text = TextView(context)
    private val status = TextView(context)
    private val primary = Button(context)
    private val retry = Button(context)
    private val optionsButton = Button(context)
    private val languages = Spinner(context)
    private val punctuation = CheckBox(context)
    private val options = LinearLayout(context)
    private val actionRow = LinearLayout(context)
    // The action row sits inside a ScrollView so onMeasure can cap its height and let the buttons
    // scroll.
    private val actionScroll = ScrollView(context).apply { addView(actionRow) }
    // Built once from the session value at construction. startFromMicrophoneGesture later passes
    // it the current active flag and session.
    private val micGesture = DictationGestureStart(session())
    private var optionExpanded = false
    // Copied from each rendered state. While it is non-null, Retry opens the pack downloads for
    // this id instead of recording.
    private var missingPack: String? = null
    // Holds the last rendered phase. record and configure query the policy with it, and the render
    // call at the end of init gives it a value.
    private var phase =
        com.braberia.speedkeyboard.core.speech.DictationStage.IDLE
    private var primaryAction =
        com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.RECORD
    private var transcript = ""

    init {
        orientation = VERTICAL
        isClickable = true
        setPadding(dp(10), dp(6), dp(10), dp(6))
        setBackgroundColor(Color.rgb(239, 244, 251))
        val content = LinearLayout(context).apply { orientation = VERTICAL }
        content.addView(
            TextView(context).apply {
                text = if (inlineMode) "On-device inline dictation" else "On-device dictation"
                textSize = 13f; setTextColor(Color.rgb(56, 76, 102))
            },
        )
        status.apply {
            textSize = 16f; setTextColor(Color.rgb(0, 50, 115)); setPadding(0, dp(4), 0, dp(8))
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        content.addView(status)
        text.apply {
            textSize = 20f; setTextColor(Color.rgb(10, 30, 55)); setTextIsSelectable(true)
            contentDescription = "Live dictation transcript for review"
            minHeight = dp(64)
            setPadding(0, dp(4), 0, dp(8))
        }
        // The transcript view is left out of the layout in inline mode, though render still writes
        // to it.
        if (!inlineMode) {
            content.addView(text)
        }
        style(optionsButton)
        optionsButton.setOnClickListener {
            if (isActive() && optionsButton.isEnabled) {
                optionExpanded = !optionExpanded
                options.visibility = if (optionExpanded) View.VISIBLE else View.GONE
                updateOptionsLabel()
            }
        }
        content.addView(optionsButton)
        // Position 1 means French in record, configure and both labels, so reordering this array
        // changes the language sent to the controller.
        languages.adapter =
            ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, arrayOf("English", "Français"))
        languages.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = updateOptionsLabel()
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        languages.contentDescription = "Dictation language"
        languages.minimumHeight = dp(48)
        options.addView(languages)
        punctuation.text = "Spoken punctuation commands"; punctuation.minimumHeight = dp(48)
        options.addView(punctuation)
        options.addView(
            TextView(context).apply {
                text =
                    "English: comma, full stop, question mark, new line. Français : virgule, point, point d’interrogation, nouvelle ligne. Changes apply to the next recording."
                textSize = 13f; setTextColor(Color.DKGRAY)
            },
        )
        options.orientation = VERTICAL; options.visibility = View.GONE
        content.addView(options)
        // A zero height with weight 1 makes the content scroll area take whatever height the
        // action row leaves.
        addView(
            ScrollView(context).apply { addView(content); isFillViewport = true },
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        primary.setOnClickListener {
            if (!isActive()) return@setOnClickListener
            when (primaryAction) {
                com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.RECORD -> record()
                com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.STOP -> controller.stop()
                com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.INSERT -> {
                    if (inlineMode) dismiss() else controller.accept()
                }
                com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.PERMISSION -> requestPermission()
                com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.NONE -> Unit
            }
        }
        // If a pack is missing, Retry opens downloads for that pack; otherwise it starts a new
        // recording. openPacks returns Unit, so the elvis branch runs only when missingPack is
        // null.
        retry.text = "Try again"; retry.setOnClickListener { if (isActive()) missingPack?.let(::openPacks) ?: record() }
        val cancel = Button(context).apply { text = "Cancel"; setOnClickListener { if (isActive()) { controller.cancel(); dismiss() } } }
        for (button in arrayOf(primary, retry, cancel)) {
            style(button)
            actionRow.addView(
                button,
                LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    setMargins(dp(2), 0, dp(2), 0)
                },
            )
        }
        addView(actionScroll, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The initial IDLE render sets the labels, enabled flags and primaryAction from the policy
        // before any controller callback arrives.
        render(OfflineSpeechController.State(OfflineSpeechController.Phase.IDLE))
    }

    // This rounds to the nearest pixel, unlike SettingsStyle.dp: 1 dp at density 2.75 gives 3 here
    // but 2 there.
    private fun dp(n: Int) = (n * resources.displayMetrics.density + 0.5f).toInt()
    private fun style(button: Button) {
        // TextView.minHeight and View.minimumHeight are separate constraints, so both are set to
        // keep 48 dp touch targets.
        button.isAllCaps = false; button.textSize = 15f; button.minHeight = dp(48)
        button.minimumHeight = dp(48); button.setPadding(dp(8), dp(4), dp(8), dp(4))
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The cap applies only to a bounded height; an unspecified height leaves the action
        // scroll's previous height in place.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            val available = (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom).coerceAtLeast(0)
            val width = (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
            // Measuring with an unspecified height gives the row's natural height at the real
            // width.
            actionRow.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            // Caps the action row so part of the content area always stays visible.
            val maximumActions = available - minOf(dp(48), available / 2)
            // The height is set before super.onMeasure so the capped value is used in this same
            // pass.
            actionScroll.layoutParams.height = minOf(actionRow.measuredHeight, maximumActions)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    fun startFromMicrophoneGesture() {
        // Recording starts only when the gesture tracker accepts the current active flag and
        // session.
        if (micGesture.consume(isActive(), session())) record()
    }

    private fun record() {
        // Recording is refused unless the policy enables options for the current phase and
        // transcript, so taps during locked phases do nothing.
        if (!isActive() || !com.braberia.speedkeyboard.core.speech.DictationUiPolicy
                .present(phase, transcript.isNotBlank()).optionsEnabled
        ) return
        optionExpanded = false; options.visibility = View.GONE
        // Without microphone permission, the panel switches to the permission flow instead of
        // starting the controller.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermission(); return
        }
        // The current session, the spinner language (position 1 means French) and the punctuation
        // checkbox are read at the moment of the start.
        controller.start(
            session(),
            if (languages.selectedItemPosition == 1) OfflineSpeechController.Language.FRENCH
            else OfflineSpeechController.Language.ENGLISH,
            punctuation.isChecked,
        )
    }

    // Cancels any recording and dismisses the panel before launching the permission screen.
    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a non-Activity context.
    private fun requestPermission() {
        if (!isActive()) return
        controller.cancel()
        dismiss()
        try {
            context.startActivity(
                Intent(context, MicrophonePermissionActivity::class.java)
                    .putExtra("request_from_mic_gesture", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: RuntimeException) {
            // If the launch throws, the user is told to grant the permission in system settings
            // instead.
            Toast.makeText(
                context,
                "Microphone permission could not open. Allow Microphone in Android app permissions, then try the mic again.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    // A missing voice pack opens the pack downloads for that language, leaving the panel.
    private fun openPacks(id: String) {
        controller.cancel()
        dismiss()
        // Any failure to launch the downloads screen is dropped without a message.
        runCatching {
            context.startActivity(PackDownloadsActivity.intent(context, id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun updateOptionsLabel() {
        // This gives, for example, "Français · Hide options" while expanded with French selected.
        optionsButton.text =
            "${if (languages.selectedItemPosition == 1) "Français" else "English"} · ${if (optionExpanded) "Hide options" else "Options"}"
    }

    // Applies an external language tag and punctuation choice, but only while the policy enables
    // options. Only the part before '-' is compared, ignoring case, so "fr-CA" or "FR" selects
    // French. Any other value, including an empty one, selects English.
    fun configure(language: String, spokenPunctuation: Boolean) {
        if (!com.braberia.speedkeyboard.core.speech.DictationUiPolicy
                .present(phase, transcript.isNotBlank()).optionsEnabled
        ) return
        languages.setSelection(if (language.substringBefore('-').equals("fr", true)) 1 else 0)
        punctuation.isChecked = spokenPunctuation
        updateOptionsLabel()
    }

    // Rebuilds every visible control from one controller state and stores the phase, transcript,
    // primaryAction and missingPack that the click handlers later read.
    fun render(state: OfflineSpeechController.State) {
        // Enum valueOf maps the phase by name, so every controller Phase name must also exist in
        // DictationStage or this throws IllegalArgumentException.
        phase = com.braberia.speedkeyboard.core.speech.DictationStage.valueOf(state.phase.name)
        transcript = state.text
        val model = com.braberia.speedkeyboard.core.speech.DictationUiPolicy
            .present(phase, transcript.isNotBlank())
        primaryAction = model.primary
        primary.text = if (inlineMode && model.primary ==
            com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.INSERT
        ) "Done" else model.primaryLabel
        primary.isEnabled =
            model.primary != com.braberia.speedkeyboard.core.speech.DictationPrimaryAction.NONE
        missingPack = state.missingPackId
        retry.text = if (missingPack != null) "Download voice pack" else "Try again"
        // && binds tighter than ||, so a missing pack shows Retry even in inline mode.
        retry.visibility = if (model.retryVisible && !inlineMode || missingPack != null) View.VISIBLE else View.GONE
        // A placeholder appears only while listening with a blank transcript; other phases show an
        // empty view.
        text.text = when {
            transcript.isBlank() -> if (phase ==
                com.braberia.speedkeyboard.core.speech.DictationStage.LISTENING
            ) {
                "Your words will appear here…"
            } else {
                ""
            }
            else -> transcript
        }
        // While listening, the status is fixed text naming the selected language, and
        // state.message is ignored.
        val nextStatus = if (phase ==
            com.braberia.speedkeyboard.core.speech.DictationStage.LISTENING
        ) {
            "Listening · ${if (languages.selectedItemPosition == 1) "Français" else "English"}" +
                if (inlineMode) "\nStop to process · Cancel discards the recording."
                else "\nStop to review · Cancel discards recording."
        } else {
            state.message.ifBlank { model.status }
        }
        // Assigning only on change keeps repeated renders from rewriting the polite live-region
        // text with the same words.
        if (status.text.toString() != nextStatus) status.text = nextStatus
        languages.isEnabled = model.optionsEnabled
        punctuation.isEnabled = model.optionsEnabled
        optionsButton.isEnabled = model.optionsEnabled
        // Options that become disabled are also collapsed, so a locked panel never shows stale
        // options.
        if (!model.optionsEnabled) {
            optionExpanded = false
            options.visibility = View.GONE
        }
        updateOptionsLabel()
    }
}
