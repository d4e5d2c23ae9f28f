/*
 * Builds the app's home screen in code as one vertical LinearLayout: a header, a two-step keyboard
 * setup card, a learning card, navigation rows, a collapsible privacy and gestures section and a
 * footer. Each tap is forwarded to a callback in the Actions bundle passed in by the host. The
 * view keeps the state-dependent children in fields so that renderState and renderLearningProgress
 * can update them later. The host calls renderState whenever keyboard setup changes, and calls
 * renderLearningProgress to show a lesson count or the Private Mode badge. Every visible string
 * goes through frLabel, except the learning count and the disclosure toggle suffixes.
 */
package com.braberia.speedkeyboard

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.preview.AiUpgradeCard
import com.braberia.speedkeyboard.training.LearningIcon

/**
 * Home screen that guides keyboard setup and links to the app's other sections.
 */
class SetupHomeView(context: Context, private val actions: Actions) : LinearLayout(context) {
    /**
     * Callbacks invoked by the screen's buttons and rows; freeTools falls back to the settings
     * callback, so both rows open the same target unless the host supplies its own.
     */
    data class Actions(
        val enable: () -> Unit,
        val choose: () -> Unit,
        val manage: () -> Unit,
        val settings: () -> Unit,
        val learn: () -> Unit,
        val games: () -> Unit,
        val about: () -> Unit,
        val freeTools: () -> Unit = settings,
    )

    /**
     * Palette shared by every helper below; label defaults to ink, and button uses blue for
     * primary fills and non-primary text.
     */
    private val ink = Color.rgb(23, 46, 73)
    private val muted = Color.rgb(79, 101, 124)
    private val blue = Color.rgb(21, 89, 166)
    private val border = Color.rgb(220, 228, 238)
    private val pale = Color.rgb(232, 241, 255)
    private val green = Color.rgb(17, 105, 66)
    private val readyStatus: LinearLayout
    private val statusLabel: TextView
    private val hero: LinearLayout
    private val setupCard: LinearLayout
    private val enabledStep: TextView
    private val enableButton: Button
    private val chooseStep: TextView
    private val chooseButton: Button
    private val readyHeading: TextView
    private val learningStatus: TextView
    /**
     * Chosen once at construction: stacked is true when the text is enlarged past 1.30 or the
     * screen is narrower than 360dp, so a font scale of 1.5 on a 411dp phone stacks. When stacked,
     * rows switch to vertical and the navigation chevrons are hidden.
     */
    private val stacked = resources.configuration.fontScale > 1.30f ||
        resources.configuration.screenWidthDp < 360

    /**
     * Every non-null view field must be assigned in this block before renderState runs at its end,
     * because renderState touches all of them.
     */
    init {
        orientation = VERTICAL
        tag = "setup-home"
        setPadding(dp(20), dp(16), dp(20), dp(24))
        // Lets the root layout take focus in touch mode.
        isFocusableInTouchMode = true

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(context).apply {
                tag = "home-brand-logo"
                setImageResource(context.applicationInfo.icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) })
            addView(vertical().apply {
                addView(heading("Speed Keyboard", 21f))
                addView(label(frLabel(this, "By Speed Technologies LLC"), 13f, muted))
            }, LayoutParams(0, WRAP_CONTENT, 1f))
            // The gear button is given a fixed 48dp width with zero horizontal padding; button()
            // clears the minimum width, so the width stays at 48dp.
            addView(button("⚙", "home-header-settings", false, actions.settings).apply {
                textSize = 23f
                contentDescription = frLabel(this, "Open settings")
                setPadding(0, dp(8), 0, dp(8))
            }, LayoutParams(dp(48), WRAP_CONTENT).apply { marginStart = dp(8) })
        }, block(18))

        // Green "keyboard is active" strip; it starts hidden and renderState shows it only in the
        // READY state.
        readyStatus = LinearLayout(context).apply {
            tag = "home-ready-status"
            orientation = if (stacked) VERTICAL else HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = shape(Color.rgb(237, 249, 241), Color.rgb(171, 213, 189), 12)
            setPadding(dp(12), dp(4), dp(4), dp(4))
            visibility = GONE
        }
        // A polite live region makes accessibility services announce this label when its text
        // changes, without cutting off current speech.
        statusLabel = label(frLabel(this, "✓ Keyboard is active"), 14f, green, true).apply {
            tag = "home-state-label"; accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        }
        // Stacked: the label spans the full width above the Manage button, with a top margin.
        // Otherwise it takes the remaining width beside the button through weight 1.
        readyStatus.addView(statusLabel, if (stacked) LayoutParams(
            MATCH_PARENT, WRAP_CONTENT,
        ).apply { topMargin = dp(8) } else LayoutParams(0, WRAP_CONTENT, 1f))
        // Clearing the background drops the outlined ripple shape that button() sets, so Manage
        // sits flat on the green strip.
        readyStatus.addView(button(frLabel(this, "Manage"), "home-manage", false, actions.manage).apply {
            background = null
        }, LayoutParams(if (stacked) MATCH_PARENT else WRAP_CONTENT, WRAP_CONTENT))
        addView(readyStatus, block())

        hero = vertical().apply {
            tag = "home-intro"
            addView(heading(frLabel(this, "Your keyboard. Your rhythm."), 25f))
            gap(this, 6); addView(label(frLabel(this,
                "Get ready to type with simple gestures.\nYour everyday keyboard is free."), 15f, muted))
        }

        // The intro sits inside the setup card, so hiding the card also hides the intro;
        // renderState still toggles both views.
        setupCard = card(pale).apply { tag = "home-setup-card" }
        setupCard.addView(hero); gap(setupCard, 16)
        enabledStep = label(frLabel(this, "1  Enable Speed Keyboard"), 16f, bold = true).apply {
            tag = "home-enable-step"
        }
        setupCard.addView(enabledStep)
        setupCard.addView(label(frLabel(this, "Allow it in Android settings"), 13f, muted))
        // Step 1 shows its hint, an 8dp gap, then the full-width enable button and a 16dp gap
        // before step 2.
        gap(setupCard, 8); enableButton = button(frLabel(this, "Enable keyboard"), "home-enable", true, actions.enable)
        setupCard.addView(enableButton, LayoutParams(MATCH_PARENT, WRAP_CONTENT)); gap(setupCard, 16)
        chooseStep = label(frLabel(this, "2  Choose Speed Keyboard"), 16f, bold = true).apply {
            tag = "home-choose-step"
        }
        setupCard.addView(chooseStep)
        setupCard.addView(label(frLabel(this, "Select it as your active keyboard"), 13f, muted))
        gap(setupCard, 8)
        // Starts enabled here; the renderState call at the end of init disables it and dims it for
        // the initial DISABLED state.
        chooseButton = button(frLabel(this, "Choose keyboard"), "home-choose", true, actions.choose)
        setupCard.addView(chooseButton, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        addView(setupCard, block())

        readyHeading = heading(frLabel(this, "Ready when you are."), 22f).apply {
            visibility = GONE; tag = "home-ready-heading"
        }
        addView(readyHeading, block())

        // Starts empty and hidden; only renderLearningProgress fills it or shows it.
        learningStatus = label("", 12f, green, true).apply {
            tag = "home-learning-status"; visibility = GONE
            background = shape(Color.rgb(218, 244, 229), Color.rgb(218, 244, 229), 9)
            setPadding(dp(8), dp(6), dp(8), dp(6))
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        }
        val learningPadding = dp(12)
        val learning = card(pale).apply {
            tag = "home-learning-card"; setPadding(learningPadding, learningPadding,
                learningPadding, learningPadding)
            addView(LinearLayout(context).apply {
                orientation = if (stacked) VERTICAL else HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(LearningIcon(context, LearningIcon.Kind.BOOK, ink), LayoutParams(dp(26), dp(26)).apply {
                        marginEnd = dp(12)
                    })
                    addView(vertical().apply {
                        addView(heading(frLabel(this, "Learn Speed"), 18f))
                        addView(label(frLabel(this, "Guided lessons & typing practice"), 13f, muted))
                    }, LayoutParams(0, WRAP_CONTENT, 1f))
                }, if (stacked) LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                else LayoutParams(0, WRAP_CONTENT, 1f))
                // The status badge sits below the title row when stacked, or to its right with a
                // start margin otherwise.
                addView(learningStatus, LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    if (stacked) topMargin = dp(8) else marginStart = dp(8)
                })
            }, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            gap(this, 10)
            // The card is the receiver inside apply, so the outer view is named explicitly.
            // frLabel only reads the view's context, so either view gives the same label.
            addView(button(frLabel(this@SetupHomeView, "Open Learn Speed  →"), "home-learn", true, actions.learn),
                LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        addView(learning, block(16))

        addView(heading(frLabel(this, "Keep exploring"), 19f), block(10))
        // Row margins of 8, 14 and 14dp space the three navigation rows before the upgrade card.
        addView(navigation(frLabel(this, "Training games"), frLabel(this, "Play at your own pace"), "home-games", actions.games), block(8))
        addView(navigation(frLabel(this, "Settings"), frLabel(this, "Languages & profiles"), "home-settings", actions.settings), block(14))
        addView(navigation(
            frLabel(this, "Free tools"),
            frLabel(this, "Clipboard, quick phrases & macros"),
            "home-free-tools", actions.freeTools),
            block(14))
        addView(AiUpgradeCard(context, true),
            block(18))
        // The body concatenates a translated "Privacy" heading, PRIVACY_FR or PRIVACY_TEXT chosen
        // by whether InterfaceText reports "fr", a translated "More gestures" heading, and
        // GESTURE_TEXT. GESTURE_TEXT itself is passed through frLabel as a lookup key.
        disclosure(
            frLabel(this, "Privacy & more gestures"),
            frLabel(this, "Privacy") + "\n\n" + (if (InterfaceText.language(context) == "fr") PRIVACY_FR else PRIVACY_TEXT) +
                "\n\n" + frLabel(this, "More gestures") + "\n\n" +
                frLabel(this, GESTURE_TEXT), "home-privacy",
        )
        addView(button(frLabel(this, "About · Version · Licences"), "home-about", false, actions.about), block())

        addView(label(frLabel(this, "Offline-first · Speed Technologies LLC"), 12f, muted).apply {
            gravity = Gravity.CENTER
        }, block(0))

        // Renders the initial DISABLED layout. The host must call renderState again once it knows
        // the real setup state.
        renderState(KeyboardSetupState.DISABLED)
    }

    /**
     * Maps the setup state to visibility and labels. READY hides the intro and setup card and
     * shows the active strip and ready heading. DISABLED shows step 1 with its enable button, and
     * disables and dims the choose button. Any other state marks step 1 done, hides the enable
     * button and activates step 2. For example, a state that is neither DISABLED nor READY gives
     * "✓  Speed Keyboard enabled", a choose button at alpha 1 and the "Step 2 of 2" description.
     */
    fun renderState(state: KeyboardSetupState) {
        val ready = state == KeyboardSetupState.READY
        hero.visibility = if (ready) GONE else VISIBLE
        setupCard.visibility = if (ready) GONE else VISIBLE
        readyStatus.visibility = if (ready) VISIBLE else GONE
        readyHeading.visibility = if (ready) VISIBLE else GONE
        enabledStep.text = frLabel(this, if (state == KeyboardSetupState.DISABLED) {
            "1  Enable Speed Keyboard"
        } else {
            "✓  Speed Keyboard enabled"
        })
        enableButton.visibility = if (state == KeyboardSetupState.DISABLED) VISIBLE else GONE
        chooseButton.isEnabled = state != KeyboardSetupState.DISABLED
        chooseButton.alpha = if (chooseButton.isEnabled) 1f else 0.48f
        // Step 2 reads as inactive until step 1 is complete.
        chooseStep.setTextColor(if (state == KeyboardSetupState.DISABLED) muted else ink)
        // The card-level description tells accessibility users which step is current, since both
        // step labels remain on screen.
        setupCard.contentDescription = frLabel(this, if (state == KeyboardSetupState.DISABLED) {
            "Set up your keyboard. Step 1 of 2: enable Speed Keyboard."
        } else { "Set up your keyboard. Step 2 of 2: choose Speed Keyboard." })
    }

    /**
     * Shows either the lesson count out of 9 or the Private Mode badge; privateMode wins over any
     * count. A count outside 0..9 makes require throw IllegalArgumentException. Null with
     * privateMode false hides the badge and clears the text. For example, 3 gives "3 / 9
     * complete", or "3 / 9 terminées" when the language is "fr".
     */
    fun renderLearningProgress(completedCount: Int?, privateMode: Boolean = false) {
        if (completedCount != null) require(completedCount in 0..9)
        learningStatus.visibility = if (completedCount == null && !privateMode) GONE else VISIBLE
        learningStatus.text = when {
            privateMode -> frLabel(this, "Private Mode")
            completedCount == null -> ""
            else -> "$completedCount${if (InterfaceText.language(context) == "fr") " / 9 terminées" else " / 9 complete"}"
        }
        // In Private Mode the spoken description is longer than the visible badge and explains
        // that progress is unavailable; otherwise it repeats the visible text.
        learningStatus.contentDescription = if (privateMode) {
            frLabel(this, "Private Mode. Learning progress is unavailable.")
        } else {
            learningStatus.text
        }
    }

    private fun vertical() = LinearLayout(context).apply { orientation = VERTICAL }
    /**
     * Plain text factory; bold swaps in the medium sans-serif face rather than synthetic bold, and
     * each line gets 2dp of extra spacing.
     */
    private fun label(
        value: String,
        size: Float = 15f,
        color: Int = ink,
        bold: Boolean = false,
    ) = TextView(context).apply {
        text = value; textSize = size; setTextColor(color)
        setLineSpacing(dp(2).toFloat(), 1f)
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Headings are flagged for accessibility heading navigation only on API 28 and up, where
     * setAccessibilityHeading exists; older devices get styled text only.
     */
    private fun heading(value: String, size: Float = 21f) =
        label(value, size, bold = true).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setAccessibilityHeading(true)
            }
        }

    private fun card(color: Int = Color.WHITE) = vertical().apply {
        background = shape(color)
        setPadding(dp(16), dp(16), dp(16), dp(16))
    }

    /**
     * Buttons keep a 48dp minimum height for touch targets and clear both minimum widths, so
     * narrow buttons like the gear are not widened. Primary buttons are blue-filled with white
     * text, and the others are white with a border and blue text.
     */
    private fun button(
        value: String,
        tagValue: String,
        primary: Boolean = false,
        action: () -> Unit,
    ) = Button(context).apply {
        text = value; tag = tagValue; textSize = 15f; isAllCaps = false; gravity = Gravity.CENTER
        // minHeight sets TextView's own minimum and minimumHeight sets View's; the larger of the
        // two applies, so both are set.
        minHeight = dp(48); minimumHeight = dp(48); minWidth = 0; minimumWidth = 0
        setPadding(dp(14), dp(10), dp(14), dp(10))
        setTextColor(if (primary) Color.WHITE else blue)
        background = RippleDrawable(
            ColorStateList.valueOf(0x331765D1), shape(if (primary) blue else Color.WHITE, if (primary) blue else border, 12), null,
        )
        setOnClickListener { action() }
    }

    /**
     * Builds a tappable row: icon, title and subtitle, then a chevron. The row itself carries the
     * combined description, and its text children are hidden from accessibility so the row is read
     * once. The delegate reports the Button class name, so screen readers announce the row as a
     * button.
     */
    private fun navigation(title: String, subtitle: String, tagValue: String, action: () -> Unit) = LinearLayout(context).apply {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(60); setPadding(dp(14), dp(10), dp(12), dp(10))
        background = RippleDrawable(ColorStateList.valueOf(0x221765D1), shape(), null)
        tag = tagValue; isClickable = true; isFocusable = true
        contentDescription = "$title, $subtitle"
        accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = Button::class.java.name
            }
        }
        setOnClickListener { action() }
        // The icon is picked from the tag: "home-games" and "home-settings" get their own kinds,
        // and any other tag, such as "home-free-tools", gets the book icon.
        addView(LearningIcon(context, when (tagValue) {
            "home-games" -> LearningIcon.Kind.GAMES; "home-settings" -> LearningIcon.Kind.SETTINGS
            else -> LearningIcon.Kind.BOOK
        }, ink), LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(12) })
        addView(vertical().apply {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            addView(label(title, 16f, bold = true)); addView(label(subtitle, 13f, muted))
        }, LayoutParams(0, WRAP_CONTENT, 1f))
        addView(label("›", 26f, blue).apply {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            // The chevron is dropped in stacked layouts to leave room for enlarged text.
            if (stacked) visibility = GONE
        }, LayoutParams(dp(20), WRAP_CONTENT))
    }

    /**
     * Adds a toggle button and a hidden body directly to this layout, in that order. Each tap
     * flips the body's visibility and rewrites the toggle's "+" or "−" suffix and its expand or
     * collapse description. The body's tag is the toggle's tag plus ":body".
     */
    private fun disclosure(title: String, text: String, tagValue: String) {
        val body = label(text, 14f, muted).apply {
            visibility = GONE; tag = "$tagValue:body"; setPadding(dp(4), dp(2), dp(4), dp(14))
        }
        // lateinit lets the click listener refer to the button while that button is still being
        // built.
        lateinit var toggle: Button
        // The no-op action is replaced right away by the setOnClickListener below, since a view
        // keeps only its last click listener.
        toggle = button("$title  +", tagValue, action = {}).apply {
            contentDescription = "$title, expand"
            setOnClickListener {
                val expanded = body.visibility != VISIBLE
                body.visibility = if (expanded) VISIBLE else GONE
                val symbol = if (expanded) "  −" else "  +"
                toggle.text = "$title$symbol"
                toggle.contentDescription = "$title, ${if (expanded) "collapse" else "expand"}"
            }
        }
        addView(toggle, block(6)); addView(body, block(6))
    }

    /**
     * Rounded rectangle with a 1dp border; coerceAtLeast keeps the stroke at least 1px even when
     * dp(1) truncates to 0 on a display with density below 1.
     */
    private fun shape(color: Int = Color.WHITE, stroke: Int = border, radius: Int = 16) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            setStroke(dp(1).coerceAtLeast(1), stroke)
        }

    /**
     * Adds a 1px-wide spacer of the given height, hidden from accessibility so it adds no empty
     * focus stop.
     */
    private fun gap(parent: LinearLayout, amount: Int = 12) {
        val view = View(context).apply {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        parent.addView(view, LayoutParams(1, dp(amount)))
    }

    /**
     * Full-width, wrap-height layout params with a bottom margin in dp; the default is 12.
     */
    private fun block(bottom: Int = 12) = LayoutParams(
        MATCH_PARENT, WRAP_CONTENT,
    ).apply { bottomMargin = dp(bottom) }

    /**
     * Converts dp to pixels and truncates toward zero; at density 2.75, dp(20) is 55 and dp(1) is
     * 2.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        // Shown when InterfaceText.language does not return "fr"; unlike GESTURE_TEXT, neither
        // privacy text goes through frLabel.
        const val PRIVACY_TEXT =
            "Speed processes active-editor text locally for typing, suggestions and edits. " +
                "Core typing, prediction and offline dictation work without an online account. " +
                "Optional AI is off by default. Customer AI uses Speed Keyboard-managed plans and credits, not personal API keys. Sign-in, purchases, managed credits and AI are not connected in this preview. Opening an upgrade page never starts a charge. " +
                "Password and Private Mode protect sensitive previews and block AI. " +
                "Personal words, phrases, macros and opt-in clipboard history stay in app-private " +
                "storage and can be cleared in Settings. Android asks you to explicitly enable " +
                "and select the keyboard."
        const val PRIVACY_FR =
            "Speed traite localement le texte du champ actif pour la saisie, les " +
                "suggestions et les modifications. Saisie, prédiction et dictée hors " +
                "ligne fonctionnent sans compte en ligne. L’IA facultative est " +
                "désactivée par défaut. L’IA utilise des forfaits et crédits gérés " +
                "par Speed Keyboard, pas des clés API personnelles. Connexion, " +
                "achats, crédits gérés et IA ne sont pas connectés dans cet aperçu. " +
                "Ouvrir la page d’abonnement ne déclenche aucun paiement. " +
                "Les champs de mot de passe et le mode privé protègent les aperçus " +
                "sensibles et bloquent l’IA. " +
                "Mots personnels, phrases, macros et historique facultatif du " +
                "presse-papiers restent dans le stockage privé de l’application et " +
                "peuvent être effacés dans Réglages. Android vous demande d’activer " +
                "et de choisir explicitement le clavier."
        // Used as an InterfaceText lookup key as well as the English text, so its exact wording
        // matters for lookup.
        const val GESTURE_TEXT =
            "Tap a large letter. Drag toward a small letter. Try O-up for u, E-up for w, and S-up-left for f in the default layout. Return along the same path for the opposite-case secondary letter: uppercase normally, lowercase when uppercase is armed. Hold a letter for its digit. Tap the hand key to hide; drag it left to Menu.\n\n123 switches to numbers. Space-left/right moves by grapheme. Backspace deletes a grapheme; swipe left deletes a word. Hold uses your selected word-preview or repeat mode. R-up enables Shift, a second R-up locks capitals, and R-down resets case. A-up-left opens Games; A-down opens Calculator. H-down opens Calendar; H-up-left opens Learn Speed. Symbols keeps ±, …, ^ and ¨. For accents, enable Automatic accent composition in Settings > Layout and gestures > Typing & deletion. Type the letter first, then swipe H down-right for ´ (é), or up for ` (è). Find ^ and ¨ in Symbols. This automatic composition is for ordinary app text fields. Use Symbols for other characters, such as U+00E7 for ç or U+0153 for œ. Hold Space in the alphabet layout for 0; hold Menu to choose another keyboard. In the numeric layout, drag the wide 0 upward for the decimal separator. Menu provides clipboard, switching and privacy controls. TalkBack exposes individual keys and an alternatives menu."
    }
}

/**
 * Only the view's context is used, so any view in this screen gives the same result.
 */
private fun frLabel(view: View, key: String): String = view.context.frLabel(key)
/**
 * Looks up interface text through InterfaceText.text, passing the English wording as the key.
 */
private fun Context.frLabel(key: String): String = InterfaceText.text(this, key)
