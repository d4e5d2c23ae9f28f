/*
 * Lays out a vertical promotional card that stacks a small label, a headline, a feature line, a
 * description, an upgrade button and a preview footnote over a rounded gradient background. Every
 * string goes through CustomerAccess.text, so the card follows the interface language. The
 * homePresentation flag changes the headline and the button wording. The button, built by AiProUi,
 * opens the account screen through CustomerAccess.open.
 */
package com.braberia.speedkeyboard.preview

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Compact AI-tier offer card. */
class AiUpgradeCard(
    context: Context,
    private val homePresentation: Boolean = false,
) : LinearLayout(context) {

    /**
     * Converts dp to pixels by rounding to the nearest pixel. For example, 18 dp at density 3
     * gives 54.5, which becomes 54.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun words(english: String, french: String): String = CustomerAccess.text(context, english, french)

    /**
     * Shared factory for each text line on the card. Line spacing adds 2 dp to every line.
     */
    private fun copy(value: String, size: Float, color: Int, bold: Boolean = false): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        setLineSpacing(dp(2).toFloat(), 1f)
        // For bold lines the medium font family supplies the weight, so the style stays NORMAL.
        if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    /**
     * Children are added in display order, and the top margins set the vertical rhythm of 5, 10,
     * 5, 14 and 8 dp.
     */
    init {
        orientation = VERTICAL
        tag = "ai-upgrade-card"
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(Color.rgb(0xEA, 0xF3, 0xFF), Color.rgb(0xF6, 0xF9, 0xFF))
        ).apply {
            cornerRadius = dp(18).toFloat()
            // Keeps the border at least one pixel wide even if rounding at very low density would
            // give zero.
            setStroke(dp(1).coerceAtLeast(1), Color.rgb(0xC5, 0xD8, 0xF2))
        }

        // Letter spacing of 0.12 em widens this short uppercase label.
        addView(copy("SPEED AI", 11f, Color.rgb(0x15, 0x59, 0xA6), true).apply {
            letterSpacing = 0.12f
        })
        // The home variant uses a shorter headline; the default variant uses the other wording.
        addView(
            copy(
                if (homePresentation) {
                    words(
                        "Write more. Do more.",
                        "Écrivez plus. Faites plus.",
                    )
                } else {
                    words(
                        "More power for your words",
                        "Plus de possibilités pour vos mots",
                    )
                },
                21f,
                Color.rgb(0x17, 0x2E, 0x49),
                true,
            ).apply {
                // The accessibility heading property exists only from API 28, so older devices
                // skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    isAccessibilityHeading = true
                }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) },
        )
        addView(
            copy(
                words(
                    "AI Write · Translate · AI voice",
                    "Rédaction IA · Traduction · Dictée IA",
                ),
                15f,
                Color.rgb(0x17, 0x2E, 0x49),
                true,
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) },
        )
        addView(
            copy(
                words(
                    "Unlock AI tools with an AI plan. Your everyday keyboard stays free.",
                    "Accédez aux outils IA avec une offre IA. Votre clavier au quotidien reste gratuit.",
                ),
                14f,
                Color.rgb(0x42, 0x57, 0x6F),
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(5) },
        )

        // Clicking always routes to the "account" feature on the account screen.
        val upgrade = AiProUi.upgradeButton(context) { CustomerAccess.open(context, "account") }.apply {
            tag = "ai-upgrade-cta"
            // On the home variant, the button text is replaced, and the content description is
            // refreshed so screen readers announce the new wording.
            if (homePresentation) {
                (this as? Button)?.apply {
                    text = words("Preview AI plans", "Voir les forfaits IA")
                    contentDescription = text
                }
            }
            (this as? Button)?.apply {
                textSize = 16f
                setPadding(dp(14), dp(12), dp(14), dp(12))
            }
        }
        addView(upgrade, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(14) })
        // Footnote stating that the offer is only a preview.
        addView(
            copy(
                words(
                    "Preview only · Activation and payments are not available yet.",
                    "Aperçu uniquement · Activation et paiements indisponibles pour le moment.",
                ),
                12f,
                Color.rgb(0x42, 0x57, 0x6F),
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) },
        )
    }
}
