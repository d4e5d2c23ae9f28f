/*
 * Builds a bilingual English/French preview screen for planned AI subscription plans, entirely in
 * code with no layout resources, and rebuilds it on every resume. onResume calls render, which
 * stacks a header, a feature card, three plan cards, a collapsible details section and a free-tier
 * card in a vertical LinearLayout, wraps it in a ScrollView and sets that as the content view. It
 * then records a PLANS_VIEWED usage event. Small helper factories share the colour fields and the
 * dp conversion: label, action, surfaceCard, rounded, space and divider. Only the two back buttons
 * and the details toggle react to taps; the plan buttons are disabled.
 */
package com.braberia.speedkeyboard.preview

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.braberia.speedkeyboard.analytics.UsageAnalytics
import com.braberia.speedkeyboard.core.analytics.UsageEvent
import com.braberia.speedkeyboard.i18n.InterfaceText
import com.braberia.speedkeyboard.settings.SafeInsets

class PreviewAccountActivity : Activity() {
    /**
     * Palette shared by the helpers: ink colours bold labels, muted colours regular labels, blue
     * marks accents, canvas fills the scroll background, and line draws dividers and card strokes.
     */
    private val ink = Color.rgb(24, 49, 80)
    private val muted = Color.rgb(85, 106, 134)
    private val blue = Color.rgb(37, 88, 230)
    private val canvas = Color.rgb(244, 247, 253)
    private val line = Color.rgb(215, 225, 242)

    /**
     * Multiplies by the screen density and truncates toward zero; for example, 20 dp at density
     * 2.625 is 52.5, which becomes 52 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    /**
     * French is picked only when InterfaceText.language returns exactly "fr"; any other value
     * falls back to English. The choice is made while render runs, so a language change appears on
     * the next resume.
     */
    private fun words(en: String, fr: String): String = if (InterfaceText.language(this) == "fr") fr else en

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // The window is configured once here, while render calls SafeInsets.apply on each new
        // ScrollView it creates.
        SafeInsets.configureWindow(this)
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume replaces the whole view tree, so the details section collapses
        // again and font-scale or language changes show up after returning. Each resume also
        // records another event, and the flag is false when the "usage_allowed" extra is absent.
        render()
        UsageAnalytics.get(this).record(
            UsageEvent.PLANS_VIEWED,
            intent.getBooleanExtra("usage_allowed", false)
        )
    }

    private fun render() {
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(28))
        }

        // Header row: the back button keeps its content width, and the title label takes the rest
        // through weight 1 and aligns its text to the end.
        body.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(action(words("‹ Back", "‹ Retour")) { finish() }.apply {
                tag = "preview-account-back"
                contentDescription = words(
                    "Back to Speed Keyboard", "Retour à Speed Keyboard"
                )
                setPadding(dp(8), dp(8), dp(12), dp(8))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ))
            addView(label("Speed Keyboard", 14f, true).apply {
                gravity = Gravity.END
            }, LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
            ))
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        body.addView(
            label(words("Upgrade to AI Pro", "Passer à AI Pro"), 28f, true, true),
            space(18)
        )
        body.addView(
            label(
                words(
                    "Write, translate and turn speech into text with AI.",
                    "Rédigez, traduisez et transformez la voix en texte grâce à l’IA."
                ), 16f
            ), space(8)
        )

        // One card holds three feature rows with dividers between them; only the first row forces
        // its description onto a single line.
        val features = surfaceCard()
        feature(
            features, "Aa", words("AI Write", "Rédaction IA"),
            words(
                "Generate & refine the words you want to share",
                "Générez et affinez vos textes à partager"
            ),
            keepDescriptionOnOneLine = true
        )
        divider(features)
        feature(
            features, "↔", words("Translate", "Traduction"),
            words("Express yourself in another language.", "Exprimez-vous dans une autre langue.")
        )
        divider(features)
        feature(
            features, "≋", words("AI voice to text", "Transcription vocale IA"),
            words("Turn your spoken words into text.", "Transformez vos paroles en texte.")
        )
        body.addView(features, space(20))

        body.addView(label(words("Monthly AI plans", "Forfaits IA mensuels"), 20f, true, true), space(24))
        body.addView(
            label(
                words("AI credits from Speed Keyboard.", "Des crédits IA Speed Keyboard."), 14f
            ), space(6)
        )
        // Prices and credit counts are display strings only, with the French variants using comma
        // decimals and space thousands separators; nothing here computes an amount.
        plan(body, words("AI Essential", "IA Essentiel"), words("500 AI credits", "500 crédits IA"), words("$4.99 USD", "4,99 USD"))
        plan(body, words("AI Plus", "IA Plus"), words("1,200 AI credits", "1 200 crédits IA"), words("$10.99 USD", "10,99 USD"))
        plan(body, words("AI Max", "IA Max"), words("3,500 AI credits", "3 500 crédits IA"), words("$29.99 USD", "29,99 USD"))

        body.addView(
            label(
                words(
                    "Test allowances · Subject to provider cost and quality validation.",
                    "Quantités de test · Sous réserve de validation des coûts et de la qualité du fournisseur."
                ),
                12f
            ), space(8)
        )

        body.addView(
            label(
                words(
                    "Subscriptions and AI access are not available yet.",
                    "Les abonnements et l’accès à l’IA ne sont pas encore disponibles."
                ),
                13f
            ).apply {
                setTextColor(muted)
                setPadding(dp(12), dp(10), dp(12), dp(10))
                background = rounded(Color.rgb(232, 239, 252), 10)
            }, space(16)
        )

        // Starts as GONE, so it takes no layout space until the toggle below first opens it.
        val details = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(12), dp(4), dp(12), dp(12))
        }
        details.addView(
            label(
                words(
                    "Planned prices in USD; test allowances are not a live offer. Planned usage: most ordinary writing or translation requests cost 1 credit, within a text-length limit still to be finalized. AI transcription costs 1 credit per started 30 seconds (30 seconds: 1; 31 seconds: 2). The cost will be shown before each action. Automatic retries and failed requests will not incur an extra charge.",
                    "Prix prévus en USD ; ces quantités de test ne constituent pas une offre active. Usage prévu : la plupart des demandes ordinaires de rédaction ou de traduction coûtent 1 crédit, dans une limite de texte restant à définir. La transcription IA coûte 1 crédit par tranche de 30 secondes commencée (30 secondes : 1 ; 31 secondes : 2). Le coût sera affiché avant chaque action. Les tentatives automatiques et les demandes échouées ne seront pas facturées en supplément."
                ),
                14f
            )
        )
        details.addView(label(
            words(
                "Sign-in and purchase restore are also unavailable in this version.",
                "La connexion et la restauration des achats sont également indisponibles dans cette version."
            ),
            14f
        ), space(8))
        // The empty lambda is never used, because setOnClickListener below replaces the listener
        // that action installs.
        val more = action(
            words("Plan information  +", "Informations sur les forfaits  +")
        ) {}.apply {
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(10), dp(8), dp(10))
            // Toggles the plan details and keeps the accessibility labels in sync
            setOnClickListener {
                // The state is read back from the current visibility, so each tap flips it: the
                // first tap turns GONE into VISIBLE and switches the sign to "−", and the second
                // reverses both.
                val opened = details.visibility != View.VISIBLE
                details.visibility = if (opened) View.VISIBLE else View.GONE
                text = words(
                    if (opened) "Plan information  −" else "Plan information  +",
                    if (opened) "Informations sur les forfaits  −" else "Informations sur les forfaits  +"
                )
                contentDescription = words(
                    if (opened) "Hide plan information" else "Show plan information",
                    if (opened) "Masquer les informations sur les forfaits" else "Afficher les informations sur les forfaits"
                )
                // stateDescription exists only from API 30; on older devices only the text and the
                // content description change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    stateDescription = words(
                        if (opened) "Expanded" else "Collapsed",
                        if (opened) "Déplié" else "Replié"
                    )
                }
            }
        }
        body.addView(more, space(4))
        body.addView(
            details,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val free = surfaceCard()
        free.addView(label(words("Your everyday keyboard stays free", "Votre clavier du quotidien reste gratuit"), 16f, true, true))
        free.addView(
            label(
                words(
                    "All non-AI tools are free. AI Write, Translate and AI voice to text use an AI plan.",
                    "Tous les outils non IA sont gratuits. Rédaction IA, traduction et transcription vocale IA utilisent un forfait IA."
                ), 14f
            ), space(6)
        )
        body.addView(free, space(16))
        body.addView(action(words("Back to typing", "Retour à la saisie")) { finish() }, space(12))
        body.addView(label("Example Labs Inc.", 12f).apply { gravity = Gravity.CENTER }, space(12))

        // isFillViewport stretches the body to at least the viewport height when the content is
        // shorter than the screen.
        ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(canvas)
            addView(
                body,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
            SafeInsets.apply(this, true)
            // Replaces any tree left by an earlier render, so views from a previous resume are
            // dropped.
            setContentView(this)
        }
    }

    private fun plan(parent: LinearLayout, name: String, credits: String, price: String) {
        // Stack the card vertically on large fonts or narrow screens
        val large = resources.configuration.fontScale > 1.25f ||
            resources.configuration.screenWidthDp < 340
        val card = surfaceCard().apply {
            orientation = if (large) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // The tag embeds the localized name, so the same plan is tagged "preview-plan:IA
            // Essentiel" in French.
            tag = "preview-plan:$name"
            val info = LinearLayout(this@PreviewAccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(name, 17f, true, true))
                addView(label(credits, 14f), space(3))
                addView(label(price, 18f, true).apply { setTextColor(blue) }, space(8))
                addView(
                    label(words("per month", "par mois"), 13f)
                )
            }
            // Horizontally, the info column takes weight 1 beside the fixed 112 dp button;
            // stacked, it fills the width above the full-width button.
            addView(
                info,
                if (large) LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ) else LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
            )
            addView(Button(this@PreviewAccountActivity).apply {
                tag = "preview-plan-upgrade:$name"
                text = words("Upgrade now", "Passer au forfait")
                isAllCaps = false
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                // TextView's minHeight and View's minimumHeight are separate constraints, so both
                // are set to keep a 48 dp touch height. Both widths are zeroed so the 112 dp width
                // or the text decides the size.
                minHeight = dp(48)
                minimumHeight = dp(48)
                minWidth = 0
                minimumWidth = 0
                setPadding(dp(12), dp(12), dp(12), dp(12))
                isSingleLine = false
                // The button is shown but inert, with no listener and no click state; its content
                // description tells screen reader users why.
                isEnabled = false
                isClickable = false
                setTextColor(Color.rgb(76, 98, 144))
                background = rounded(Color.rgb(218, 229, 251), 12)
                // Clearing the animator removes any theme-driven press elevation, so the flat
                // rounded background is not raised on touch.
                stateListAnimator = null
                contentDescription = words(
                    "Upgrade to $name. Subscriptions are unavailable in this version.",
                    "Passer au forfait $name. Les abonnements sont indisponibles dans cette version."
                )
            }, LinearLayout.LayoutParams(
                if (large) ViewGroup.LayoutParams.MATCH_PARENT else dp(112),
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Stacked cards separate the button from the text with a top margin; side-by-side
                // cards use a start margin, which mirrors in right-to-left layouts.
                if (large) topMargin = dp(12) else marginStart = dp(12)
            })
        }
        parent.addView(card, space(10))
    }

    private fun feature(
        parent: LinearLayout,
        symbol: String,
        title: String,
        description: String,
        keepDescriptionOnOneLine: Boolean = false
    ) {
        parent.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(6), 0, dp(6))
            // A 44 dp square glyph tile. It is decorative, so it is hidden from accessibility and
            // screen readers read only the title and description.
            addView(label(symbol, 20f, true).apply {
                gravity = Gravity.CENTER
                setTextColor(blue)
                background = rounded(Color.rgb(234, 240, 255), 12)
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
            addView(LinearLayout(this@PreviewAccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(title, 16f, true))
                addView(label(description, 13f).apply {
                    // In one-line mode, autosize shrinks the text in 1 sp steps from 13 down to 11
                    // sp before the end ellipsis truncates it. The content description keeps the
                    // full sentence for screen readers even when the visible text is cut.
                    if (keepDescriptionOnOneLine) {
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        contentDescription = description
                        setAutoSizeTextTypeUniformWithConfiguration(
                            11,
                            13,
                            1,
                            TypedValue.COMPLEX_UNIT_SP
                        )
                    }
                }, space(3))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = dp(12)
            })
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
    }

    private fun divider(parent: LinearLayout) {
        // A 1 px-high line (dp(1)) in the line colour, with 8 dp above and below, hidden from
        // accessibility.
        parent.addView(View(this).apply {
            setBackgroundColor(line)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
            topMargin = dp(8)
            bottomMargin = dp(8)
        })
    }

    /**
     * Builds a text button with at least a 48 by 48 dp target and a rounded white background with
     * a light-blue ripple; tapping runs click.
     */
    private fun action(title: String, click: () -> Unit) = Button(this).apply {
        text = title
        isAllCaps = false
        textSize = 14f
        setTextColor(blue)
        minHeight = dp(48)
        minimumHeight = dp(48)
        minWidth = dp(48)
        minimumWidth = dp(48)
        isSingleLine = false
        setPadding(dp(12), dp(10), dp(12), dp(10))
        stateListAnimator = null
        // The third argument is the mask, which keeps the ripple inside the same 12 dp rounded
        // shape as the content.
        background = RippleDrawable(
            ColorStateList.valueOf(Color.rgb(220, 230, 252)), rounded(Color.WHITE, 12), rounded(Color.WHITE, 12)
        )
        setOnClickListener { click() }
    }

    /**
     * Creates a styled text label; callers may still override the colour or padding afterwards, as
     * several do.
     */
    private fun label(
        value: String,
        size: Float,
        bold: Boolean = false,
        header: Boolean = false
    ) = TextView(this).apply {
        text = value
        textSize = size
        // The colour follows the bold flag: bold text uses ink and regular text uses muted, so
        // headings stand out without a separate parameter.
        setTextColor(if (bold) ink else muted)
        if (bold) setTypeface(typeface, Typeface.BOLD)
        // Accessibility headings let screen readers jump between sections; the property exists
        // only from API 28, so older devices skip it.
        if (header && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
    }

    /**
     * Card container: vertical, padded 16 by 14 dp, white with an 18 dp radius and a 1 dp outline
     * in the line colour.
     */
    private fun surfaceCard() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = rounded(Color.WHITE, 18, true)
    }

    /**
     * The radius is given in dp and converted here; the stroke flag adds a 1 dp outline in the
     * line colour.
     */
    private fun rounded(color: Int, radius: Int, stroke: Boolean = false) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(radius).toFloat()
            if (stroke) setStroke(dp(1), line)
        }

    /**
     * Returns a fresh LayoutParams object on each call, giving full width, content height and a
     * top margin of top dp, so no two views share one params instance.
     */
    private fun space(top: Int) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(top) }
}
